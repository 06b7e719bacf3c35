/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/** A server page controller: requests go to doHandle. */
public abstract class BaseController extends AbstractController {
  protected BaseController() {
    super(false);
  }

  @Override
  protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
    return doHandle(request, response);
  }

  protected abstract ModelAndView doHandle(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
