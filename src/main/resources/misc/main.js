/*
 * Test script of the test page (served by "?check"): reads the input table, calls the service
 * through the script library and shows the request and the answer.
 */
var propertyDesc = new Object();
{propertydesc}
AbaronServiceStub.typeParameter = "{jsonResponseType}";
AbaronServiceStub.callbackParameter = "{jsonpCallback}";
var abaronTarget = "{target}";

function abaronShow(id, text) {
	var element = document.getElementById(id);
	element.innerHTML = "";
	element.appendChild(document.createTextNode(text));
}

function abaronTest(type) {
	var params = new Object();
	for (var name in propertyDesc) {
		var field = document.getElementById("abaron_input_" + name);
		if (field && field.value != "") {
			params[name] = field.value;
		}
	}
	abaronShow("abaron_response", "waiting for the answer...");
	var url = AbaronServiceStub.call(abaronTarget, params, type, function(result, text) {
		if (type != "XML" && result) {
			text = JSON.stringify(result, null, 2);
		}
		abaronShow("abaron_response", text);
	});
	abaronShow("abaron_request", url);
}
