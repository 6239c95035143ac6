/*
 * Reads the text of a *_bundle.js file made of Ext.override(<class>, { "<name>":"<value>", ... });
 * calls and gives, as JSON text, per call the class name and its entries as [comment, name, value].
 * A value is kept as written between its quotes (escapes untouched); any other value (an object,
 * a number) as its source text, trimmed. The comments before an entry become its comment, on one line.
 */
var sci = sci || {};
sci.ide = sci.ide || {};

sci.ide.BundleParser = {

	getClazzBundles: function(text) {
		var src = String(text), pos = 0, bundles = [], re = /Ext\.override\s*\(\s*([\w$.]+)\s*,\s*\{/g, m;

		function skipSpace() {
			var comments = [];
			while (pos < src.length) {
				var c = src.charAt(pos);
				if (/\s/.test(c)) {
					pos++;
				} else if (src.substr(pos, 2) == "//") {
					var nl = src.indexOf("\n", pos);
					if (nl < 0) nl = src.length;
					comments.push(src.substring(pos, nl).replace(/\r$/, ""));
					pos = nl;
				} else if (src.substr(pos, 2) == "/*") {
					var end = src.indexOf("*/", pos + 2);
					end = end < 0 ? src.length : end + 2;
					comments.push(src.substring(pos, end).replace(/\s*[\r\n]+\s*/g, " "));
					pos = end;
				} else {
					break;
				}
			}
			return comments.join(" ");
		}

		function readString() {
			var q = src.charAt(pos), start = ++pos;
			while (pos < src.length && src.charAt(pos) != q) {
				pos += src.charAt(pos) == "\\" ? 2 : 1;
			}
			return src.substring(start, pos++);
		}

		function readSource() {
			var start = pos, depth = 0;
			while (pos < src.length) {
				var c = src.charAt(pos);
				if (c == '"' || c == "'") {
					readString();
					continue;
				}
				if (depth == 0 && (c == "," || c == "}")) break;
				if ("{[(".indexOf(c) >= 0) depth++;
				if ("}])".indexOf(c) >= 0) depth--;
				pos++;
			}
			return src.substring(start, pos).trim();
		}

		while ((m = re.exec(src)) != null) {
			var entrys = [], comments = [];
			pos = re.lastIndex;
			while (pos < src.length) {
				var comment = skipSpace(), c = src.charAt(pos);
				if (comment) comments.push(comment);
				if (c == "}" || c == "") break;
				if (c == ",") {
					pos++;
					continue;
				}
				var name;
				if (c == '"' || c == "'") {
					name = readString();
				} else {
					var n = /^[\w$]+/.exec(src.substring(pos));
					if (!n) break;
					name = n[0];
					pos += name.length;
				}
				skipSpace();
				if (src.charAt(pos) != ":") break;
				pos++;
				skipSpace();
				c = src.charAt(pos);
				entrys.push([comments.join(" "), name, c == '"' || c == "'" ? readString() : readSource()]);
				comments = [];
			}
			bundles.push({className: m[1], entrys: entrys});
			re.lastIndex = pos;
		}
		return JSON.stringify(bundles);
	}
};
