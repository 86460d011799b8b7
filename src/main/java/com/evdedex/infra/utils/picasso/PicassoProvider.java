/*
 * A content provider that serves no data: query, insert, update, delete and getType return null or
 * zero. Its only work is in onCreate, which stores the provider's context in the package-visible
 * static appContext so code in this package can reach it.
 */
package com.evdedex.infra.utils.picasso;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class PicassoProvider extends ContentProvider {
  @SuppressLint("StaticFieldLeak")
  static Context appContext;

  @Override
  public boolean onCreate() {

    //keeping a static hard ref to the provider's context
    appContext = getContext();
    // Returning true reports that the provider started successfully.
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

}
