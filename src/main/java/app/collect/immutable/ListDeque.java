package app.collect.immutable;

import app.function.ValueMapper;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A ListDeque is a List with RandomAccess that is also a Queue, backed by an array
 * with free space kept before and after the elements, so that adding and removing
 * at either end is cheap. Insertion and removal in the middle shift the elements
 * on the shorter side where possible.
 */
public final class ListDeque<E> extends AbstractList<E> implements Queue<E>, SimpleStack<E>, RandomAccess {

    /** The array buffer into which the elements are stored */
    private transient Object[] elements;

    /** The index of the first element in elements */
    private int head;

    /** The number of elements in the list */
    private int count;

    private ListDeque(Object[] arr, int head, int count) {
        this.elements=arr;
        this.head=head;
        this.count=count;
    }

    public static <T> ListDeque<T> empty() {
        return new ListDeque<>(Builders.EMPTY,0,0);
    }

    public static <T> ListDeque<T> of(Collection<? extends T> c) {
        if (c.isEmpty()) return empty();
        Object[] a=c.toArray();
        int count=a.length;
        // toArray may return an array typed narrower than Object[], which would throw
        // ArrayStoreException when another type is stored. Only a true Object[] is kept as is.
        Object[] arr=a.getClass()!=Object[].class ? ArrayUtils.copyOfRange(a,0,count) : a;
        return new ListDeque<>(arr,0, count);
    }

    /** Creates an empty list with the given capacity, all of it free space at the front */
    public static <T> ListDeque<T> withCapacity(int capacity) {
        if (capacity <=0) return empty();
        // head equals capacity, so all slots are free space at the front. The first add moves head
        // back to 0.
        return new ListDeque<>(new Object[capacity],capacity,0);
    }

    /** When the source collection is expected to be extended in the future, factor in expected free space */
    public static <T> ListDeque<T> withCapacityFrom(Collection<? extends T> c, int growthFactor) {
        // Once addAll has moved head to 0, the growthFactor extra slots sit after the elements,
        // ready for appends.
        ListDeque<T> s = withCapacity(c.size()+growthFactor);
        s.addAll(c);
        return s;
    }

    private void checkNotEmpty() {
        if (count==0) throw new NoSuchElementException("Empty list");
    }

    private boolean equalsList(List<?> other) {
        int sz=size();
        if (sz!=other.size()) return false;
        Iterator<?> itr=other.iterator();
        for (int i=0,lim=sz; i<lim; ++i) {
            if (!Comparisons.equalObjects(getAt(i),itr.next())) return false;
        }
        return true;
    }

    /**
     * desiredLoc true opens the gap by shifting the tail right. False prefers shifting the prefix
     * left into front space, and falls back to the back when ensureCapacity reports room only
     * behind the elements.
     */
    private void insertElement(int ix, E el, boolean desiredLoc) {
        if (desiredLoc) {
            ensureCapacity(count+1,true);
            insertShiftedBack(ix,el);
        }
        else {
            // put it at the front if there is room there
            if (head <=0 && !(ensureCapacity(count+1,false) && head >0)) insertShiftedBack(ix,el);
            else shiftInsert(ix,el);
        }
    }

    /** Inserts an element at the given back-shifted location - that must be a valid location */
    private void insertShiftedBack(int ix, E el) {
        int abs = head+ix;
        int moveCount = count - ix;
        if (moveCount > 0) System.arraycopy(elements,abs,elements,abs+1,moveCount);
        elements[abs]=el;
        ++count;
    }

    /**
     * Makes the same choice for a block of len elements. The front path is taken only when at
     * least len free slots lie before head, possibly after ensureCapacity has moved the elements.
     */
    private void insertAllElements(int ix, Collection<? extends E> collection, boolean desiredLoc) {
        int len=collection.size();
        if (desiredLoc) {
            ensureCapacity(count+len,true);
            insertCollectionBack(ix,collection,len);
        }
        else {
            // put it near the head if possible
            if (head<len && !(ensureCapacity(count+len,false) && head >= len)) insertCollectionBack(ix,collection,len);
            else insertCollectionFront(ix,collection,len);
        }
    }

    /**
     * With 5 elements the midpoint is 2, so index 3 counts as past it and is served by moving the
     * tail.
     */
    private boolean isPastMidpoint(int ix) { return ix >count>>>1; }

    /**
     * Moves the first ix elements left by len and writes the collection into the gap. With head 5,
     * len 2 and ix 3, the prefix moves from 5..7 to 3..5 and the new elements fill 6..7. Requires
     * head >= len.
     */
    private void insertCollectionFront(int ix, Collection<? extends E> collection, int len) {
        int newHead=head-len;
        if (ix>0) System.arraycopy(elements,head,elements,newHead,ix);
        head=newHead;
        int writeNew=newHead+ix;
        for (var old : collection) { elements[writeNew++]=old; }
        count+=len;
    }

    /**
     * Moves the elements from ix onward right by len and writes the collection into the gap.
     * Requires len free slots after the last element.
     */
    private void insertCollectionBack(int ix, Collection<? extends E> collection, int len) {
        int first=head+ix;
        int moveCount=count-ix;
        if (moveCount>0) System.arraycopy(elements,first,elements,first+len,moveCount);
        int writeOld=first;
        for (var element : collection) { elements[writeOld++]=element; }
        count+=len;
    }

    /**
     * Shifts whichever side is shorter. With 10 elements, removing index 7 moves the 2 later
     * elements left, while removing index 3 moves the 3 earlier ones right and advances head. The
     * vacated slot is always nulled.
     */
    private void removeAt(int ix) {
        ++modCount;
        if (ix==0) elements[head++]=null;
        else if (ix==count-1) elements[head+count-1]=null;
        else {
            if (isPastMidpoint(ix)) {
                int abs=head+ix;
                --count;
                System.arraycopy(elements,abs+1,elements,abs,count-ix);
                elements[head+count]=null;
                return;
            }
            else {
                System.arraycopy(elements,head,elements,head+1,ix);
                elements[head++]=null;
            }
        }
        --count;
    }

    private void shiftInsert(int ix, E el) {
        // Requires a free slot before head.
        if (ix==0) elements[--head] = el;
        else {
            System.arraycopy(elements,head,elements,head-1,ix);
            elements[--head + ix]=el;
        }
        ++count;
    }

    /** Maintains the invariant that there are no null elements between head and head+count (non inclusive of first) */
    private boolean ensureCapacity(int capacity, boolean desiredLoc) {
        ++modCount;

        Object[] ar=elements;
        int length=ar.length;
        int hd=head;
        int newHead=0;
        // Returns false and leaves the buffer alone when the slots from head to the end can
        // already hold capacity elements. Callers read false as "room only at the back" and true
        // as "the buffer was rearranged".
        if (capacity<=length-hd) return false;
        else if (length==0) {
            // An empty buffer grows to at least 10 slots. For a front insert, head sits at the
            // very end, so every slot is free space before it.
            int newLength=Math.max(capacity,10);
            elements=new Object[newLength];
            head = desiredLoc ? newHead : newLength;
            return true;
        }
        int c=count;
        int min;
        // A new array is needed when head is already 0, so there is no front space to reclaim, or
        // when the whole array is too short.
        if (hd==0 || capacity>length) {
            // Doubling keeps repeated growth cheap. A length of 8 asked for 9 becomes 16, while a
            // bulk request for 40 gets exactly 40.
            int newLength=Math.max(length<<1,capacity);
            Object[] arr=elements;
            elements=new Object[newLength];
            // For a front insert the elements are copied to the end of the new array, so all the
            // added space lies before head.
            newHead=desiredLoc ? newHead : elements.length-c;
            head=newHead;
            if (c>0) System.arraycopy(arr,hd,elements,newHead,c);
        }
        else if (desiredLoc) {
            // There is enough room in total but not after head, so the elements slide down to
            // index 0 in place.
            head=0;
            if (c>0) {
                System.arraycopy(ar,hd,ar,0,c);
                // Clears the slots the moved block no longer covers so they hold no stale
                // references. With head 3 and 5 elements, the block lands in 0..4 and slots 5..7
                // are cleared. With head 6 and 2 elements, only 6..7 are cleared.
                for (min=Math.max(hd,c),newHead=hd+c-1; newHead>=min; --newHead) ar[newHead]=null;
            }
        }
        else {
            // For a front insert with enough total room, the elements slide to the end of the
            // array, freeing everything before head.
            newHead=head=elements.length-c;
            if (c>0) System.arraycopy(ar,hd,ar,newHead,c);
            // Clears from the old head up to the old end or the new head, whichever comes first.
            // With length 10, head 2 and 3 elements, the block moves to 7..9 and slots 2..4 are
            // cleared.
            for (min=Math.min(c+hd,newHead),newHead=min-1; newHead>=hd; --newHead) ar[newHead]=null;
        }
        return true;
    }

    /** Array access, must be a valid location */
    E getAt(int ix) { return (E)elements[head+ix]; }

    /** Convenience method to take a slice of the main array */
    Object[] copyRange(int start, int end) { return ArrayUtils.copyOfRange(elements,head+start,end); }

    /** Checks if a location is a valid index */
    private void checkIndex(int ix) {
        if (ix >= count || ix < 0) throw new IndexOutOfBoundsException("Index: "+ix+", Size: "+count);
    }

    /** Array access, must be a valid location */
    private E rawAt(int ix) { return (E)elements[ix]; }

    // List methods
    @Override
    public void add(int ix, E el) {
        int sz=size();
        if (ix>sz || ix<0) throw new IndexOutOfBoundsException("Index: "+ix+", Size: "+sz);
        insertElement(ix,el,isPastMidpoint(ix));
    }

    @Override
    public boolean add(E el) {
        ensureCapacity(count+1,true);
        // ensureCapacity with desiredLoc true guarantees a free slot right after the last element.
        elements[head+count++]=el;
        return true;
    }

    @Override
    public boolean addAll(int ix, Collection<? extends E> c) {
        int sz=size();
        if (ix>sz || ix<0) throw new IndexOutOfBoundsException("Index: "+ix+", Size: "+sz);
        if (c.isEmpty()) return false;
        insertAllElements(ix,c,isPastMidpoint(ix));
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        if (c.isEmpty()) return false;
        int len=c.size();
        ensureCapacity(count+len,true);
        int abs=head+count;
        for (var el : c) { elements[abs++]=el; }
        count+=len;
        return true;
    }

    @Override
    public void clear() {
        ++modCount;
        int c=count;
        if (c==0) return;
        // Nulls the used slots so cleared elements are no longer reachable from the buffer. head
        // keeps its value.
        for (int i=0,hd=head,lim=c; i<lim; ++i) { elements[hd+i]=null; }
        count=0;
    }

    @Override
    public boolean contains(Object o) { return indexOf(o)>=0; }

    @Override
    public E element() { checkNotEmpty(); return getAt(0); }

    @Override
    public boolean equals(Object e) { return e==this || (e instanceof List<?> p && equalsList(p)); }

    @Override
    public int hashCode() {
        int hs=1;
        for (int i=0,lim=size(); i<lim; ++i) {
            E el=getAt(i);
            // Uses the same 31-based formula as List.hashCode, so equal lists of other List types
            // hash the same.
            hs=hs*31+(el==null ? 0 : el.hashCode());
        }
        return hs;
    }

    /** Returns the element at the given index */
    @Override
    public E get(int ix) { checkIndex(ix); return getAt(ix); }

    /** Returns the first element in the stack */
    public E firstElement() { checkNotEmpty(); return getAt(0); }

    @Override
    public int indexOf(Object o) {
        return ArrayUtils.indexOf(elements,head,count,o);
    }

    @Override
    public boolean isEmpty() { return count ==0; }

    @Override
    public Iterator<E> iterator() {
        if (count ==0) return EmptyIterators.empty();
        return new Iterator<E>() {
            int ix=0;
            public boolean hasNext() { return ix<size(); }
            public E next() { return getAt(ix++); }
            public void remove() {
                if (ix<=0) throw new IllegalStateException("Remove in iterator");
                // Steps back so the element that took the removed one's index is the one returned
                // next.
                --ix;
                ListDeque.this.remove(ix);
            }
        };
    }

    /** Returns the last element in the list */
    public E lastElement() { checkNotEmpty(); return getAt(count -1); }

    @Override
    public int lastIndexOf(Object o) { return ArrayUtils.lastIndexOf(elements,head,count,o); }

    @Override
    public boolean offer(E e) { return add(e); }

    /** A null return generally means the list is empty */
    @Override
    public E peek() { return count ==0 ? null : getAt(0); }

    @Override
    public E poll() { return count ==0 ? null : removeHead(); }

    @Override
    public E pop() { return removeHead(); }

    /**
     * Inserts the specified element at the front of this queue
     */
    @Override
    public void push(E e) { insertElement(0,e,false); }

    /** Inserts the element at the front of the list */
    public void addFirst(E e) { insertElement(0,e,false); }

    @Override
    public void forEach(Consumer<? super E> action) {
        for (int i=0,lim= count; i<lim; ++i) {
            action.accept(getAt(i));
        }
    }

    @Override
    public E remove() { return removeHead(); }

    @Override
    public E remove(int i) { checkIndex(i); E el= getAt(i); removeAt(i); return el; }

    @Override
    public boolean remove(Object o) { return removeObject(o); }

    @Override
    public boolean removeIf(Predicate<? super E> filter) {
        boolean any=false;
        // Walks backwards so removing index i leaves the list index of every lower, unvisited
        // element unchanged.
        for (int i= count -1; i>=0; --i) {
            E elem=getAt(i);
            if (filter.test(elem)) {
                any=true;
                removeAt(i);
            }
        }
        return any;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        ++modCount;
        int cnt=toIndex-fromIndex;
        if (cnt==0) return;

        int hd=head;
        int moveCount=count-toIndex;
        // Closes the gap by moving the tail down, then nulls the cnt slots left behind. With head
        // 0, 10 elements and range 2..5, the 5 tail elements move to 2..6 and slots 7..9 are
        // cleared.
        if (moveCount>0) System.arraycopy(elements,hd+toIndex,elements,hd+fromIndex,moveCount);
        int i=hd+fromIndex+moveCount;
        for (int j=0; j<cnt; ++j) { elements[i+j]=null; }
        count-=cnt;
    }

    @Override
    public void sort(Comparator<? super E> c) {
        int len=count;
        if (len>1) Arrays.sort((E[])elements,head,head+len,c);
    }

    /** Sorts the elements by their natural order */
    public void sortNatural() {
        int len=count;
        if (len>1) Arrays.sort(elements,head,head+len);
    }

    public boolean sameElementsAs(Collection<E> source) {
        int sz = size();
        if (sz!=source.size()) return false;
        else {
            Iterator<E> src=source.iterator();
            for (int i = 0,lim=sz; i<lim; ++i) {
                // Compares by identity, not equals.
                if (getAt(i)!=src.next()) return false;
            }
            return true;
        }
    }

    @Override
    public Object[] toArray() { return ArrayUtils.copyOfRange(elements,head, count); }

    @Override
    public <T> T[] toArray(T[] a) { return ArrayUtils.copyInto(a,elements,head,count); }

    @Override
    public void replaceAll(UnaryOperator<E> operator) {
        for (int i=head,lim=count; --lim>=0; ++i) {
            E elem=rawAt(i);
            elements[i]=operator.apply(elem);
        }
    }

    /** Updates and returns the previous value. The index must be valid */
    @Override
    public E set(int index, E element) {
        checkIndex(index);
        int abs=head+index;
        E res=rawAt(abs);
        elements[abs]=element;
        return res;
    }

    @Override
    public int size() { return count; }

    @Override
    public String toString() {
        int len=count;
        if (len==0) return "[]";
        StringBuilder sb=new StringBuilder(len*8+8).append('[');
        for (int i=0,lim=len; i<lim; ++i) {
            Object el=getAt(i);
            if (i>0) sb.append(", ");
            // Stops infinite recursion when the list contains itself.
            if (el==this) el="(this list)";
            sb.append(el);
        }
        return sb.append(']').toString();
    }

    /**
     * Inserts the specified element at the end of the stack
     */
    public void append(E e) {
        add(e);
    }

    /** Inserts the element in sorted order. The elements must implement comparable.
     If there are elements already in the stack, it will do a binary search and insert in the right place */
    public void insertSorted(E e) {
        int len=count;
        if (len ==0) { add(e); return; } // will add to the end

        int hd=head;
        int end=hd+count;
        // The search runs on absolute array positions, so results are turned back into list
        // indices by subtracting head.
        int ix=Arrays.binarySearch(elements,hd,end,e);
        // A miss encodes the absolute insertion point p as -p-1. With head 4 and p 6, the result
        // -7 becomes index 2.
        if (ix<0) ix=-ix-1-hd;
        else {
            // Requires e to be Comparable with the stored elements.
            Comparable<E> cmp = (Comparable<E>)e;
            // insert after the run of equal elements
            ix++;
            for (; ix<end; ++ix) {
                int c=cmp.compareTo((E)elements[ix]);
                if (c!=0) break;
            }
            ix-=hd;
        }
        insertElement(ix,e,isPastMidpoint(ix));
    }

    public <K extends Comparable<K>> int binarySearchBy(K key, ValueMapper<K, ? super E> keyMapper) {
        Object[] a=elements;
        int low=head;
        // Searches absolute positions. Both a hit and the miss value -(insertion point)-1 are
        // given relative to head. The elements must be sorted by the mapped key.
        int high= low + count -1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low+high overflows int.
            int mid = (low + high) >>> 1;
            K midVal = keyMapper.map((E)a[mid]);
            int cmp = midVal.compareTo(key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid-head;
        }
        return -(low -head + 1);  // key not found.
    }

    public int binarySearch(E key, Comparator<? super E> comparator) {
        Object[] a=elements;
        int low=head;
        // Same absolute-to-relative conversion as binarySearchBy. The elements must be sorted by
        // the comparator.
        int high= low + count -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            E midVal = (E)a[mid];
            int cmp = comparator.compare(midVal,key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid-head;
        }
        return -(low -head + 1);  // key not found.
    }

    /** Removes the first element and returns it */
    public E removeHead() { checkNotEmpty(); E el=getAt(0); ++modCount; elements[head++]=null; --count; return el; }

    /** Removes the last element and returns it */
    public E removeTail() { checkNotEmpty(); int abs = head + --count; E el=rawAt(abs); ++modCount; elements[abs]=null; return el; }

    /** Removes the first occurrence of the object, returning whether it was found */
    public boolean removeObject(Object o) { int ix=indexOf(o); if (ix<0) return false; removeAt(ix); return true; }

    public boolean containsIdentity(Object o) {
        for (int i=0,lim= count; i<lim; ++i) {
            if (elements[head+i]==o) return true;
        }
        return false;
    }

    /** Finds the first element that matches the condition, removes it from the list and returns it.
     * Returns null if no element matches
     * */
    public E removeFirstMatch(Predicate<? super E> cond) {
        for (int i=0,lim= count; i<lim; ++i) {
            E el=getAt(i);
            if (cond.test(el)) { removeAt(i); return el; }
        }
        return null;
    }

    /** Removes all elements that fail the condition code */
    public int retainIf(Predicate<? super E> cond) {
        int res=0;
        int hd=head;
        for (int i= count -1; i>=0; --i) {
            E el=rawAt(hd+i);
            // Walks backwards so a removal never moves an unvisited index. head is reread because
            // removing near the front advances it.
            if (!cond.test(el)) { removeAt(i); ++res; hd=head; }
        }
        return res;
    }

    /** Returns the first element that matches the condition, or null if none does */
    public E findFirst(Predicate<? super E> cond) {
        for (int i=0,lim= count; i<lim; ++i) {
            E el=getAt(i);
            if (cond.test(el)) return el;
        }
        return null;
    }

    public boolean anyMatch(Predicate<? super E> predicate) {
        // A null predicate returns true without testing any element.
        if (predicate==null) return true;
        for (int i=0,lim= count; i<lim; ++i) {
            if (predicate.test(getAt(i))) return true;
        }
        return false;
    }

    public int indexOfMatch(Predicate<? super E> cond) { return indexOfMatchFrom(0,cond); }
    public int indexOfMatchFrom(int ix, Predicate<? super E> cond) {
        for (int i=ix,lim= count; i<lim; ++i) {
            E e=getAt(i);
            if (cond.test(e)) return i;
        }
        return -1;
    }

    public int lastIndexOfMatch(Predicate<? super E> cond) {
        // On an empty list the start index is -1, so the result is -1.
        return lastIndexOfMatchFrom(count-1,cond);
    }

    public int lastIndexOfMatchFrom(int ix, Predicate<? super E> cond) {
        for (int i=ix; i>=0; --i) {
            E e=getAt(i);
            if (cond.test(e)) return i;
        }
        return -1;
    }

    /** The backing array doesn't get reduced to a smaller size when deleting elements. This can
     * be called to reduce its size */
    public void shrinkCapacity(int n) {
        // Only an empty list is shrunk, so no elements need copying.
        if (count ==0 && elements.length>n) {
            ++modCount;
            elements=new Object[n];
            head=0;
        }
    }

    public void shuffleElements() {
        int len=count;
        if (len>1) ArrayUtils.shuffleRange(elements,head,len);
    }
}
