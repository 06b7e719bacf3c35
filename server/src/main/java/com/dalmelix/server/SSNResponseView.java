/*
 * Packs a view name, model and HTTP status into one framework result object.
 */
package com.dalmelix.server;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.ModelAndView;

final public class SSNResponseView extends ModelAndView {
  public SSNResponseView(String viewName, Map<String, ?> model, HttpStatus status) {
    super(viewName, model, status);
  }
}
