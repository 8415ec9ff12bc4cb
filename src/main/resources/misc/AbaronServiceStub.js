/*
 * Script library of the services (served by "?js"). A page includes it and calls
 *   AbaronServiceStub.call(url, params, type, callback)
 * params maps each parameter name to a value or an array of values, type is "XML", "JSON" or
 * "JSONP", and callback(result, text) receives the XML document, the JSON object or the object
 * handed to the JSONP callback, with the answer as text. call returns the URL it requested.
 */
var AbaronServiceStub = {
	typeParameter: "serviceType",
	callbackParameter: "jsonpCallback",
	count: 0,

	buildQuery: function(params, type) {
		var query = [];
		for (var name in params) {
			var values = params[name] instanceof Array ? params[name] : [params[name]];
			for (var i = 0; i < values.length; i++) {
				query.push(encodeURIComponent(name) + "=" + encodeURIComponent(values[i]));
			}
		}
		if (type) {
			query.push(this.typeParameter + "=" + type);
		}
		return query.join("&");
	},

	call: function(url, params, type, callback) {
		var requestUrl = url + "?" + this.buildQuery(params, type);
		if (type == "JSONP") {
			var name = "abaronJsonp" + (++this.count);
			var script = document.createElement("script");
			window[name] = function(data) {
				script.parentNode.removeChild(script);
				window[name] = undefined;
				callback(data, JSON.stringify(data));
			};
			requestUrl += "&" + this.callbackParameter + "=" + name;
			script.src = requestUrl;
			document.getElementsByTagName("head")[0].appendChild(script);
		} else {
			var request = new XMLHttpRequest();
			request.onreadystatechange = function() {
				if (request.readyState != 4) {
					return;
				}
				var result = request.responseXML;
				if (type == "JSON") {
					try {
						result = JSON.parse(request.responseText);
					} catch (e) {
						result = null;
					}
				}
				callback(result, request.responseText);
			};
			request.open("GET", requestUrl, true);
			request.send(null);
		}
		return requestUrl;
	}
};
