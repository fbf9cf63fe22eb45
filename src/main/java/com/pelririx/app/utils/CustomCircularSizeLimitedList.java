/*
 * Keeps an in-memory list in which an element equal to a stored one replaces it in place rather
 * than being added twice. Single inserts append until the list holds size entries, then place new
 * elements at a rotating traversalPoint. Bulk inserts put new elements ahead of the stored ones.
 * retrieve consumes elements from the head, and the two window methods return slices before or
 * after a given Posts element located by equals.
 */
package com.pelririx.app.utils;

import com.pelririx.app.model.response.Posts;

import java.util.ArrayList;
import java.util.List;

public class CustomCircularSizeLimitedList<T> {

    private List<T> list = new ArrayList();
    /**
     * Capacity checked by both insert methods: 10000 entries.
     */
    private int size = 10000;
    private boolean reverse;
    /**
     * Index where the next single insert goes once the list is full. It advances after each such
     * insert and wraps to 0 when it reaches the list length.
     */
    private int traversalPoint;

    public CustomCircularSizeLimitedList(int size, boolean reverse) {
        list = new ArrayList<>();
        this.reverse = reverse;
        traversalPoint = 0;
    }

    public void insert(T element) {

        /**
         * check if element is duplicate or not
         * if duplicate: replace the stored element
         * if no: add it to the list
         */
        if (list.contains(element)) {
            list.set(list.indexOf(element), element);
        } else {
            // Wraps the point before use so it always indexes inside the list.
            if (traversalPoint == list.size()) {
                traversalPoint = 0;
            }

            // With a full list of 10000 and traversalPoint 0, the last element is removed, the new
            // one goes to index 0 and the point moves to 1. The next new element then goes to
            // index 1.
            if (list.size() >= size) {
                // list is full: drop the element at the limit and insert at the traversal point
                list.remove(size - 1);
                list.add(traversalPoint, element);
                traversalPoint++;
            } else {
                list.add(element);
            }
        }
    }

    /**
     * Stored matches are replaced in place and taken out of the given elements. The stored list is
     * trimmed to its first size entries, and the remaining new elements are placed ahead of the
     * stored ones. With stored [A, B] and elements [C, A], A is replaced, elements becomes [C],
     * and the result is [C, A, B].
     */
    public void insert(List<T> elements) throws Exception {
        try {
            int sizeOfElement = elements.size();
            List<T> duplicateElements = new ArrayList<>();

            int i;
            for (i = 0; i < sizeOfElement; ++i) {
                if (list.contains(elements.get(i))) {
                    list.set(list.indexOf(elements.get(i)), elements.get(i));
                    duplicateElements.add(elements.get(i));
                }
            }

            // This changes the caller's list, which afterwards also holds the stored elements
            // added just below.
            elements.removeAll(duplicateElements);
            int listSize = list.size();
            if (listSize >= size) {
                for (i = size; i < listSize; ++i) {
                    // Removing at index size each time shifts the next surplus element into that
                    // slot. The loop runs listSize minus size times and leaves exactly size
                    // entries.
                    list.remove(size);
                }
            }

            elements.addAll(list);
            list.clear();
            list.addAll(elements);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Takes from the head, so bulk-inserted elements come out first; returns null on an empty
     * list.
     */
    public T retrieve() {
        T element = null;
        if (list.size() > 0) {
            element = list.get(0);
            list.remove(0);
        }

        return element;
    }

    /**
     * Returns up to tailSize elements just before post. With ten elements, post at index 6 and
     * tailSize 4, the result is indices 2 to 5; with post at index 2, it is indices 0 and 1. A
     * null or absent post yields the last tailSize elements, and post at index 0 yields an empty
     * list.
     */
    public List<T> retrieveTailList(int tailSize, Posts post) {
        List<T> tailList = new ArrayList<>();
        int indexOfPostCode = -1;
        if (post != null) {
            if (list.contains(post)) {
                indexOfPostCode = list.indexOf(post);
                if (indexOfPostCode == 0) {
                    return tailList;
                }
            }
        }

        if (indexOfPostCode == -1) {
            if (list.size() >= tailSize) {
                tailList.addAll(list.subList(list.size() - tailSize, list.size()));
            } else {
                tailList.addAll(list);
            }
        } else if (indexOfPostCode >= tailSize) {
            tailList.addAll(list.subList(indexOfPostCode - tailSize, indexOfPostCode));
        } else {
            tailList.addAll(list.subList(0, indexOfPostCode));
        }

        return tailList;
    }

    /**
     * Returns elements after post, the first frontSize elements when post is null or absent, or
     * none when post is last. With ten elements, post at index 2 and frontSize 4, the check 10 >=
     * 6 passes and subList(3, 6) returns indices 3, 4 and 5. Otherwise everything after post to
     * the end is returned.
     */
    public List<T> retrieveFrontList(int frontSize, Posts post) {
        List<T> frontList = new ArrayList<>();
        int indexOfPostCode = -1;
        if (post != null) {
            if (list.contains(post)) {
                indexOfPostCode = list.indexOf(post);
                if (indexOfPostCode == list.size() - 1) {
                    return frontList;
                }
            }
        }

        if (indexOfPostCode == -1) {
            if (list.size() > frontSize) {
                frontList.addAll(list.subList(0, frontSize));
            } else {
                frontList.addAll(list);
            }
        } else if (list.size() >= frontSize + indexOfPostCode) {
            frontList.addAll(list.subList(indexOfPostCode + 1, indexOfPostCode + frontSize));
        } else {
            frontList.addAll(list.subList(indexOfPostCode + 1, list.size()));
        }

        return frontList;
    }

    public int getSize() {
        return list.size();
    }

    /**
     * Returns null for positions at or past the end instead of throwing.
     */
    public T getElement(int position) {
        return list.size() > position ? list.get(position) : null;
    }

    /**
     * Only Posts elements are compared; all others are skipped.
     */
    public void deletePost(String postCode) {
        for (T t : list) {
            if(t instanceof Posts) {
                if (((Posts) t).getCode().equals(postCode)) {
                    list.remove(t);
                    // Stopping right after the removal avoids continuing the for-each over a list
                    // it has just changed, which would normally throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Returns the backing list itself, so changes made by the caller act on this object's
     * contents.
     */
    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public int getTraversalPoint() {
        return traversalPoint;
    }

    public void setTraversalPoint(int traversalPoint) {
        this.traversalPoint = traversalPoint;
    }
}
