/*
 * Picks how input is divided by supplying the iterator of pieces.
 */
package com.a.a.splitter;

import java.util.Iterator;

interface Strategy {
    Iterator<String> iterator(Splitter splitter, CharSequence charSequence);
}
