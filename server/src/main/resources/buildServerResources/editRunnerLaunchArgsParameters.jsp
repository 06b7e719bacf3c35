<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="p" value="${propertiesBean.properties}"/>
<%-- Settings of a Solsta Launch Files step. --%>
<table class="runnerFormTable">
<tr><th><label for="argument.cons_client_id">Client id:</label></th><td><input type="text" id="argument.cons_client_id" name="prop:argument.cons_client_id" value="${fn:escapeXml(p['argument.cons_client_id'])}" size="40"/> <span class="error" id="error_argument.cons_client_id"></span></td></tr>
<tr><th><label for="argument.cons_secret">Client secret:</label></th><td><input type="password" id="argument.cons_secret" name="prop:argument.cons_secret" value="${fn:escapeXml(p['argument.cons_secret'])}" size="40"/> <span class="error" id="error_argument.cons_secret"></span></td></tr>
<tr><th><label for="argument.cons_product">Product:</label></th><td><input type="text" id="argument.cons_product" name="prop:argument.cons_product" value="${fn:escapeXml(p['argument.cons_product'])}" size="40"/> <span class="error" id="error_argument.cons_product"></span></td></tr>
<tr><th><label for="argument.cons_env">Environment:</label></th><td><input type="text" id="argument.cons_env" name="prop:argument.cons_env" value="${fn:escapeXml(p['argument.cons_env'])}" size="40"/> <span class="error" id="error_argument.cons_env"></span></td></tr>
<tr><th><label for="argument.launch_args_json">Launch files (JSON list of {&quot;name&quot;, &quot;args&quot;, &quot;path&quot;}):</label></th><td><textarea id="argument.launch_args_json" name="prop:argument.launch_args_json" rows="3" cols="60">${fn:escapeXml(p['argument.launch_args_json'])}</textarea> <span class="error" id="error_argument.launch_args_json"></span></td></tr>
<tr><th><label for="argument.verbose_logging">Verbose logging:</label></th><td><input type="checkbox" id="argument.verbose_logging" name="prop:argument.verbose_logging" value="true" ${p['argument.verbose_logging'] == 'true' ? 'checked' : ''}/> <span class="error" id="error_argument.verbose_logging"></span></td></tr>
<tr><th><label for="argument.warnings_as_errors">Warnings as errors:</label></th><td><input type="checkbox" id="argument.warnings_as_errors" name="prop:argument.warnings_as_errors" value="true" ${p['argument.warnings_as_errors'] == 'true' ? 'checked' : ''}/> <span class="error" id="error_argument.warnings_as_errors"></span></td></tr>
</table>
<script src="${pageContext.request.contextPath}/plugins/solstaRunner/ssnLookup.js"></script>
<script>
ssnBind({clientId: 'argument.cons_client_id', secret: 'argument.cons_secret', product: 'argument.cons_product', environment: 'argument.cons_env'});
</script>
