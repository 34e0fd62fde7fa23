package com.dorrefen.ajedrez;

/**
 * Clase de Android con los recursos de la aplicación. Normalmente se genera sola, no
 * debe modificarse.
 */
public final class R {
    /* Constructor privado, evita instanciación */
    private R() {}

    
    /**
     * Clase con los identificadores de las imágenes de las piezas.
     */
    public static final class drawable {
        public static int black_bishop = 0x7f040000;
        public static int black_king   = 0x7f040001;
        public static int black_knight = 0x7f040002;
        public static int black_pawn   = 0x7f040003;
        public static int black_queen  = 0x7f040004;
        public static int black_rook   = 0x7f040005;
        public static int white_bishop = 0x7f040019;
        public static int white_king   = 0x7f04001a;
        public static int white_knight = 0x7f04001b;
        public static int white_pawn   = 0x7f04001c;
        public static int white_queen  = 0x7f04001d;
        public static int white_rook   = 0x7f04001e;
        
        /* Constructor privado, evita instanciación */
        private drawable() {}
    }

    /**
     * Clase con los identificadores de los estilos de la aplicación.
     */
    public static final class style {
        public static int AppTheme = 0x7f090000;
        
        /* Constructor privado, evita instanciación */
        private style() {}
    }
}
