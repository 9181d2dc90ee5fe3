/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread.
 */
package net.mivorio.dev260045.app551366;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
