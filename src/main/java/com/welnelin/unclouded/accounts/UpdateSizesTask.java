package com.welnelin.unclouded.accounts;

import com.welnelin.unclouded.data.StorageInfo;

import java.util.List;

/**
 * Runnable that deletes rows by id. Despite the class name, it does not change any sizes.
 */
public final class UpdateSizesTask implements Runnable {
  /**
   * The {@link StorageDbManager} instance.
   */
  final StorageDbManager manager;

  /**
   * The {@link StorageInfo} instance.
   */
  final StorageInfo account;

  /**
   * The list of entry ids to be deleted from the database.
   */
  final List entries;

  /**
   * Creates a new {@link UpdateSizesTask} object.
   * 
   * @param manager The {@link StorageDbManager} instance.
   * @param account The {@link StorageInfo} instance.
   * @param entries The list of entry ids to be deleted from the database.
   */
  public UpdateSizesTask(StorageDbManager manager,
                         StorageInfo account,
                         List entries) {
    this.manager = manager;
    this.account = account;
    this.entries = entries;
  }
  
  @Override
  public final void run() {
    // Runs in one transaction and skips null ids.
    manager.deleteEntriesById(account, entries);
  }
}
