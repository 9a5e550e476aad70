/*
 * Paged examine board list subscription: a chunk with the total count, then single additions and
 * removals by id, each tagged with its subscription id.
 */
package com.dorvolio.live.client;

import java.util.Collection;

public interface ExamineBoardListListener extends PaginationInfoListener {
    void onExamineBoardListReceived(final SubscriptionId subscriptionId, Collection<ExamineBoard> examineBoards, final Integer totalCount);

    void onExamineBoardItemAdded(final SubscriptionId subscriptionId, ExamineBoard board);

    void onExamineBoardItemRemoved(final SubscriptionId subscriptionId, Long examineBoardId);
}
