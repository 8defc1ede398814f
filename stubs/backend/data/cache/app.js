window.appReady = function () { return "cached app"; };
