/*
 * Acts only on a tap at index 0. For an entry of kind 2 or 3 it starts the matching DirList
 * authorization for path; otherwise it stores path as the owner's editingAlias and shows dialog 5.
 * Dialog 3 is removed afterwards, and any Throwable from that removal is logged.
 */
package com.selvavex;

import app.player.ErrorLog;
import app.player.SourceConfig;

import android.content.DialogInterface;

public final class DirDialogClickListener implements DialogInterface.OnClickListener {

  public final SourceConfig entry;
  public final String path;
  public final DirList.DialogListener listener;

  public DirDialogClickListener(DirList.DialogListener listener, SourceConfig entry, String path) {
    this.listener = listener;
    this.entry = entry;
    this.path = path;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Any other which value does nothing. A null entry takes the editingAlias branch.
    if (which == 0) {
      if (entry != null && entry.kind == 2)
        DirList.startDropboxAuth(listener.owner, path);
      else if (entry != null && entry.kind == 3)
        DirList.startOpenIdAuth(listener.owner, path);
      else {
        listener.owner.editingAlias = path;
        listener.owner.showDialog(5);
      }
      try {
        listener.owner.removeDialog(3);
      } catch (Throwable e) {
        ErrorLog.log(e);
      }
    }
  }
}
