/*
 * Reports the JSP specification version as the fixed string 1.0.0.
 */
package com.ElmeRen.jspCompiler;

import javax.servlet.jsp.JspEngineInfo;

class EngineInfo extends JspEngineInfo {
  public String getSpecificationVersion() {
    return "1.0.0";
  }
}
