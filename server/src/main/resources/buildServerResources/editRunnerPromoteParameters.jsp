<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="p" value="${propertiesBean.properties}"/>
<%-- Settings of a Solsta Promote step: the source release and the target repository. --%>
<table class="runnerFormTable">
<tr><th><label for="argument.cons_client_id">Client id:</label></th><td><input type="text" id="argument.cons_client_id" name="prop:argument.cons_client_id" value="${fn:escapeXml(p['argument.cons_client_id'])}" size="40"/> <span class="error" id="error_argument.cons_client_id"></span></td></tr>
<tr><th><label for="argument.cons_secret">Client secret:</label></th><td><input type="password" id="argument.cons_secret" name="prop:argument.cons_secret" value="${fn:escapeXml(p['argument.cons_secret'])}" size="40"/> <span class="error" id="error_argument.cons_secret"></span></td></tr>
<tr><th><label for="argument.cons_product">Source product:</label></th><td><input type="text" id="argument.cons_product" name="prop:argument.cons_product" value="${fn:escapeXml(p['argument.cons_product'])}" size="40"/> <span class="error" id="error_argument.cons_product"></span></td></tr>
<tr><th><label for="argument.cons_env">Source environment:</label></th><td><input type="text" id="argument.cons_env" name="prop:argument.cons_env" value="${fn:escapeXml(p['argument.cons_env'])}" size="40"/> <span class="error" id="error_argument.cons_env"></span></td></tr>
<tr><th><label for="argument.cons_repo">Source repository:</label></th><td><input type="text" id="argument.cons_repo" name="prop:argument.cons_repo" value="${fn:escapeXml(p['argument.cons_repo'])}" size="40"/> <span class="error" id="error_argument.cons_repo"></span></td></tr>
<tr><th><label for="argument.cons_release">Release (empty: the newest):</label></th><td><input type="text" id="argument.cons_release" name="prop:argument.cons_release" value="${fn:escapeXml(p['argument.cons_release'])}" size="40"/> <span class="error" id="error_argument.cons_release"></span></td></tr>
<tr><th><label for="argument.cons_product2">Target product:</label></th><td><input type="text" id="argument.cons_product2" name="prop:argument.cons_product2" value="${fn:escapeXml(p['argument.cons_product2'])}" size="40"/> <span class="error" id="error_argument.cons_product2"></span></td></tr>
<tr><th><label for="argument.cons_env2">Target environment:</label></th><td><input type="text" id="argument.cons_env2" name="prop:argument.cons_env2" value="${fn:escapeXml(p['argument.cons_env2'])}" size="40"/> <span class="error" id="error_argument.cons_env2"></span></td></tr>
<tr><th><label for="argument.cons_repo2">Target repository:</label></th><td><input type="text" id="argument.cons_repo2" name="prop:argument.cons_repo2" value="${fn:escapeXml(p['argument.cons_repo2'])}" size="40"/> <span class="error" id="error_argument.cons_repo2"></span></td></tr>
<tr><th><label for="argument.verbose_logging">Verbose logging:</label></th><td><input type="checkbox" id="argument.verbose_logging" name="prop:argument.verbose_logging" value="true" ${p['argument.verbose_logging'] == 'true' ? 'checked' : ''}/> <span class="error" id="error_argument.verbose_logging"></span></td></tr>
<tr><th><label for="argument.warnings_as_errors">Warnings as errors:</label></th><td><input type="checkbox" id="argument.warnings_as_errors" name="prop:argument.warnings_as_errors" value="true" ${p['argument.warnings_as_errors'] == 'true' ? 'checked' : ''}/> <span class="error" id="error_argument.warnings_as_errors"></span></td></tr>
</table>
<script src="${pageContext.request.contextPath}/plugins/solstaRunner/ssnLookup.js"></script>
<script>
ssnBind({clientId: 'argument.cons_client_id', secret: 'argument.cons_secret', product: 'argument.cons_product', environment: 'argument.cons_env', repository: 'argument.cons_repo', release: 'argument.cons_release'});
ssnBind({clientId: 'argument.cons_client_id', secret: 'argument.cons_secret', product: 'argument.cons_product2', environment: 'argument.cons_env2', repository: 'argument.cons_repo2'});
</script>
