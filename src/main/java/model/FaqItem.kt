package model

/**
 * One row of the FAQ list: a question title or its answer.
 */
sealed class FaqItem(val text: String) {
    class Title(text: String) : FaqItem(text)
    class Content(text: String) : FaqItem(text)
}
