window.nativeBridge = function (name) { return "bridge " + name; };
