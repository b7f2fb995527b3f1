package com.elredex.desktop.mpv

/**
 * Método de tone-mapping de mpv; [mpvValue] es el valor de la opción, o null si
 * no se pasa ninguno.
 */
enum class ToneMappingMode(val mpvValue: String?) {
    /** Automático: no se pasa valor y decide mpv. */
    AUTO(null),
    /** BT.2390: roll-off perceptual; redondeo suave de las luces. */
    BT2390("bt.2390"),
    /** Hable (Uncharted 2): curva suave con hombro natural. */
    HABLE("hable"),
    /** Möbius: comprime conservando el contraste. */
    MOBIUS("mobius"),
}
