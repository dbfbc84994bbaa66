package com.plugin.nativeplayer

import app.tauri.annotation.InvokeArg

// Argomenti dei comandi, riempiti da Tauri col JSON dell'invoke; le chiavi assenti tengono il default.

@InvokeArg
class EpgArgs {
    var now: String = ""
    var next: String = ""
    var start: Long = 0   // epoch ms
    var end: Long = 0     // epoch ms
}

@InvokeArg
class IntroArgs {
    var introStart: Double = 0.0
    var introEnd: Double = 0.0
    var creditsFromEnd: Double = 0.0
    var skipIntro: Boolean = false
    var skipAuto: Boolean = false
}

@InvokeArg
class CastArgs {
    var url: String? = null
    var title: String? = null
    var logo: String? = null
}

@InvokeArg
class InstallArgs {
    var url: String = ""
}

@InvokeArg
class BgArgs {
    var json: String = ""
    var minuti: Long = 0
}

@InvokeArg
class KcSetArgs {
    var key: String = ""
    var value: String? = null
}

@InvokeArg
class KcKeyArgs {
    var key: String = ""
}

@InvokeArg
class AttestArgs {
    var nonce: String = ""
}
