/*
 * The team text loader that loading step 5 creates. Nothing reads from it in this build: the
 * dialogue text travels with each story script instead.
 */
public final class TextLoader {
}
