/*
 * Inherits all reader behaviour from ComicReaderActivity, overriding nothing.
 */
package com.example.caiyi.ui.anime;

public class ReaderActivity extends ComicReaderActivity {
}
