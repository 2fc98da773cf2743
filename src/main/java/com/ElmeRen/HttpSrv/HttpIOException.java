/*
 * IOException subclass that adds no fields or methods; only its type differs.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;

public final class HttpIOException extends IOException {
}
