/*
 * Empty marker type, taken and ignored by ConfigNode's package-level constructor.
 */
package com.ElmeRen.util;

class ConstructorTag {}
