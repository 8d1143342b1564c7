/*
 * Declares two mutable holders for one page of search results. Result takes a sequence, a count, a
 * page-start marker and any number of Item values, and each Item carries two board ids. All values
 * go in through setters or addItem.
 */
package com.belrazo.binder.model.interactor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the result types of a binder search: a page of matching binders.
 */
public interface GlobalSearchInteractor {

    /**
     * One page of search results.
     */
    class Result {
        private String sequence;
        private int count;
        private String pageStart;
        /**
         * The list is final and created once per Result, so addItem always appends to the same
         * list. Duplicates and null items are kept as given.
         */
        private final List<Item> items = new ArrayList<>();

        public Result() {
        }

        public void setSequence(String sequence) {
            this.sequence = sequence;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setPageStart(String pageStart) {
            this.pageStart = pageStart;
        }

        public void addItem(Item item) {
            items.add(item);
        }
    }

    /**
     * One matching binder.
     */
    class Item {
        private String boardId;
        private String userBoardId;

        public void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        public void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }
    }
}
