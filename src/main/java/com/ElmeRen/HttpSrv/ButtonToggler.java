/*
 * Enables or disables a button together with the owner dialog's SSL password and key file fields,
 * so all three always share one enabled state.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Button;

class ButtonToggler {
    private final Button button;
    private final AddServerDialog owner;

    ButtonToggler(AddServerDialog owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    public void setSslFieldsEnabled( boolean state) {
        button.setEnabled(state);
        // Both fields are looked up through static accessors on the owner dialog on every call.
        AddServerDialog.getSslPasswordField(owner).setEnabled(state);
        AddServerDialog.getSslKeyFileField( owner).setEnabled(state);
    }
}
