/*
 * Package-private IOException subtype that carries only a message.
 */
package com.ElmeRen.util;

import java.io.IOException;

final class ReadFailure extends IOException {
    ReadFailure(String message) {
        super(message);
    }
}
