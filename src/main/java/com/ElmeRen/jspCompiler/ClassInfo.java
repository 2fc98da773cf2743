package com.ElmeRen.jspCompiler;

/**
 * Fixed record of a type with its name, signature and value strings.
 */
final class ClassInfo {
  final Class type;
  final String name;
  final String signature;
  final String value;
  public ClassInfo(Class type, String name,
                   String signature, String value) {
    this.type = type;
    this.name = name;
    this.signature = signature;
    this.value = value;
  }
}
