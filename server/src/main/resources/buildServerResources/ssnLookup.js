/*
 * Fills the product, environment, repository, release and location fields of a solstaRunner
 * settings page with choices from the lookup controller at /ssn_access.html, once client id and
 * secret are typed. Each choice puts the object's id into its field; a name may still be typed.
 */
var ssnBase = document.currentScript.src.replace(/\/plugins\/solstaRunner\/ssnLookup\.js.*$/, '');

function ssnLookup(reqType, headers, onAnswer) {
  var xhr = new XMLHttpRequest();
  xhr.open('GET', ssnBase + '/ssn_access.html');
  xhr.setRequestHeader('X-SSN-ReqType', reqType);
  for (var name in headers) {
    if (headers[name]) xhr.setRequestHeader(name, headers[name]);
  }
  xhr.onload = function () {
    if (xhr.status == 200) onAnswer(JSON.parse(xhr.responseText));
  };
  xhr.send();
}

// fields names the page's inputs: clientId, secret, product, environment, repository, release, location.
function ssnBind(fields) {
  var steps = [['product', 'products'], ['environment', 'environments'], ['repository', 'repositories'], ['release', 'releases']];
  function input(key) { return fields[key] ? document.getElementById(fields[key]) : null; }
  function value(key) { return input(key) ? input(key).value : ''; }
  function offer(key, items) {
    var field = input(key);
    if (!field) return;
    var list = document.getElementById(field.id + '_choices');
    if (!list) {
      list = document.createElement('datalist');
      list.id = field.id + '_choices';
      field.parentNode.appendChild(list);
      field.setAttribute('list', list.id);
    }
    list.innerHTML = '';
    items.forEach(function (item) {
      var option = document.createElement('option');
      option.value = typeof item == 'string' ? item : item.id;
      option.label = typeof item == 'string' ? item : item.name;
      option.textContent = option.label;
      list.appendChild(option);
    });
  }
  function headers() {
    return {'X-SSN-ClientId': value('clientId'), 'X-SSN-Secret': value('secret'), 'X-SSN-Product': value('product'),
            'X-SSN-Environment': value('environment'), 'X-SSN-Repository': value('repository')};
  }
  function load(i) {
    var step = steps[i];
    if (!step || !input(step[0]) || !value('clientId') || !value('secret')) return;
    ssnLookup(step[1], headers(), function (answer) { offer(step[0], answer[step[1]]); });
  }
  function loadCredentials() {
    load(0);
    if (input('location') && value('clientId') && value('secret')) {
      ssnLookup('locations', headers(), function (answer) { offer('location', answer.locations); });
    }
  }
  ['clientId', 'secret'].forEach(function (key) { input(key).addEventListener('change', loadCredentials); });
  steps.forEach(function (step, i) {
    if (input(step[0])) input(step[0]).addEventListener('change', function () { load(i + 1); });
  });
  loadCredentials();
  for (var i = 1; i < steps.length; i++) load(i);
}
