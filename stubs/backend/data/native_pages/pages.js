window.nativePages = { version: 1 };
