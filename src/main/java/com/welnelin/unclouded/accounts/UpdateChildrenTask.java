package com.welnelin.unclouded.accounts;

import com.welnelin.unclouded.data.StorageInfo;

import java.util.List;

/**
 * Runnable that deletes the given entries, and all of a folder's descendants, in one transaction.
 */
public final class UpdateChildrenTask implements Runnable {
  /**
   * The {@link StorageDbManager} instance.
   */
  final StorageDbManager manager;

  /**
   * The {@link StorageInfo} instance.
   */
  final StorageInfo account;

  /**
   * The list of file entries to be deleted from the database.
   */
  final List entries;

  /**
   * Creates a new {@link UpdateChildrenTask} object.
   * 
   * @param manager The {@link StorageDbManager} instance.
   * @param account The {@link StorageInfo} instance.
   * @param entries The list of file entries to be deleted from the database.
   */
  public UpdateChildrenTask(StorageDbManager manager,
                            StorageInfo account,
                            List entries) {
    this.manager = manager;
    this.account = account;
    this.entries = entries;
  }
  
  @Override
  public final void run() {
    // null makes deleteEntries open and commit its own transaction.
    manager.deleteEntries(account, entries, null);
  }
}
