/*
 * Stores broadphase edge pairs in two parallel arrays that start at 1024 slots and double
 * together. add appends a pair at size, and remove deletes each edge by reference, shifting later
 * entries down by one.
 */
import java.util.Arrays;

/**
 * Parallel arrays: xEdges[i] and yEdges[i] belong to the same pair while the order is
 * kept.
 */
final class EdgeList {

    boolean sweepX;
    ContactEdge[] xEdges;
    ContactEdge[] yEdges;
    
    InsertionSorter scratch;
    
    int size;

    EdgeList(KRCR world) {
        xEdges = new ContactEdge[1 << 10];
        yEdges = new ContactEdge[1 << 10];
        scratch = new InsertionSorter(world);
    }

    final void add(ContactEdge fst, ContactEdge snd) {
        // Growing when size+1 reaches the length keeps one slot spare; both arrays are copied
        // together so they always stay the same length.
        if (size + 1 >= xEdges.length) {
            xEdges = Arrays.copyOf(xEdges, xEdges.length << 1);
            yEdges = Arrays.copyOf(yEdges, yEdges.length << 1);
        }
        xEdges[size] = fst;
        yEdges[size] = snd;
        size++;
    }

    final void remove(ContactEdge fst, ContactEdge snd) {
        int index1 = -1, index2 = -1;
        for (int i = 0; i < size; i++) {
            if (xEdges[i] == fst) {
                index1 = i;
                break;
            }
        }
        // A match in the last slot needs no shift, because decrementing size drops it.
        if (index1 != -1 && index1 != size - 1) {
            System.arraycopy(xEdges, index1 + 1, xEdges, index1, size - index1 - 1);
        }
        for (int i = 0; i < size; i++) {
            if (yEdges[i] == snd) {
                index2 = i;
                break;
            }
        }
        if (index2 != -1 && index2 != size - 1) {
            System.arraycopy(yEdges, index2 + 1, yEdges, index2, size - index2 - 1);
        }
        size--;

    }
}
