/*
 * Loads three bundled icon fonts from the config/font asset folder at construction and looks them
 * up by short name. Name lookups return null for unknown names, while getTypefaceSafe falls back
 * to a freshly created FontAwesome typeface. getTypefaceByFilePath loads any asset path on demand
 * without caching it.
 */
package com.velvetro.acframework

import android.content.Context
import android.graphics.Typeface
import android.util.Log

class ACTypefaceManager( private val ctx: Context ) {
    companion object {
        private const val TAG = "ACTypefaceManager"
        private const val FONTS_DIR = "config/font/"
        private const val FONTAWESOME_FONTFILE = "FontAwesome.otf"
        private const val IONICONS_FONTFILE = "ionicons.ttf"
        private const val ACMEDICAL_FONTFILE = "ac-medical-font.ttf"

        public const val TYPEFACE_FONTAWESOME = "fontawesome"
        public const val TYPEFACE_IONICONS = "ionicons"
        public const val TYPEFACE_AC_MEDICAL_FONT = "ac-medical-font"
    }
    
    inner class ACTypeface( val fontFile: String, ctx: Context ) {
        /**
         * createFromAsset throws when the asset is missing, so a missing bundled font makes the
         * manager's constructor fail.
         */
        public val typeface: Typeface = Typeface.createFromAsset(ctx.assets, fontFile)
    }

    private var fonts = HashMap<String, ACTypeface>(3);


    init {

        // add any well known font names here
        fonts.put( TYPEFACE_FONTAWESOME, ACTypeface( FONTS_DIR + FONTAWESOME_FONTFILE, ctx ) )
        fonts.put( TYPEFACE_IONICONS, ACTypeface( FONTS_DIR + IONICONS_FONTFILE, ctx ))
        fonts.put( TYPEFACE_AC_MEDICAL_FONT, ACTypeface( FONTS_DIR + ACMEDICAL_FONTFILE, ctx ))
    }

    public fun getTypefaceSafe(fontName: String? ) : Typeface {
        val ac = fonts.get(fontName)
        // A null or unknown name falls back here. This path equals FONTS_DIR plus
        // FONTAWESOME_FONTFILE, but a new Typeface is created on each call.
        return ac?.typeface ?: Typeface.createFromAsset(ctx.assets, "config/font/FontAwesome.otf")
    }

    public fun getFontPath(fontName: String) : String? {
        return fonts.get(fontName)?.fontFile
    }

    public fun getTypefaceByName( fontName: String ) : Typeface? {
        return fonts.get(fontName)?.typeface
    }

    public fun getTypefaceByFilePath( fontFilePath: String ) : Typeface? {
        var f : Typeface?;
        try {
            // A failed load is logged and turned into null.
            f = Typeface.createFromAsset(ctx.assets, fontFilePath)
        }
        catch( e: Exception ) {
            Log.e( TAG, "Loading font: " + fontFilePath + " " + e.message )
            e.printStackTrace();
            f = null;
        }

        return f;
    }

}
