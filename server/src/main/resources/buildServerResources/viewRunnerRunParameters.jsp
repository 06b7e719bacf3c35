<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- The step's non-empty settings, without the client secret and the certificate data. --%>
<ul class="ssnSettings">
<c:forEach items="${propertiesBean.properties}" var="prop">
  <c:if test="${not empty prop.value and prop.key != 'argument.cons_secret' and prop.key != 'argument.cert_data'}">
    <li>${fn:escapeXml(fn:replace(prop.key, 'argument.', ''))}: <strong>${fn:escapeXml(prop.value)}</strong></li>
  </c:if>
</c:forEach>
</ul>
