package com.dorvolio.live.client;

/**
 * Listeners with pagination should provide this info.
 */
public interface PaginationInfo {
    /**
     * Returns pages count.
     * @return Pages count
     */
    Integer getPageCount();

    /**
     * Returns items count per page.
     * @return items count per page
     */
    Integer getItemsCount();

    /**
     * Returns page that the server advised to display.
     * @return Page that the server advised to display.
     */
    Integer getAdvisedPage();
}
