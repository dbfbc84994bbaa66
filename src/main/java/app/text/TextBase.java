package app.text;

/** Base of the text helpers. */
public class TextBase {
}
