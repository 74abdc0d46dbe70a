// Stand-in for ML Kit's Latin-script recognizer options (ML Kit runs only as Android native code).
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class TextRecognizerOptions implements TextRecognizerOptionsInterface {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    @Override
    public String getTesseractLanguage() {
        return "eng";
    }

    @Override
    public String getLanguageTag() {
        return "en";
    }
}
