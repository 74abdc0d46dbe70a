// Stand-in for ML Kit's recognizer options (ML Kit runs only as Android native code): which
// Tesseract language data recognizes the script, and the language tag the results carry.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {

    String getTesseractLanguage();

    String getLanguageTag();
}
