package com.ElmeRen.jspCompiler;

/**
 * Conversion rule for a type: the text put before and after a String expression to convert it,
 * and the cast prefix for a setter of that type.
 */
final class ClassInfo {
  final Class type;
  final String conversionPrefix;
  final String conversionSuffix;
  final String castPrefix;
  public ClassInfo(Class type, String conversionPrefix,
                   String conversionSuffix, String castPrefix) {
    this.type = type;
    this.conversionPrefix = conversionPrefix;
    this.conversionSuffix = conversionSuffix;
    this.castPrefix = castPrefix;
  }
}
