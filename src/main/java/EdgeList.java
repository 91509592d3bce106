import java.util.Arrays;

/**
 * Parallel arrays: firstEdges[i] and secondEdges[i] belong to the same pair while the order is
 * kept.
 */
final class EdgeList {

    boolean dirty;
    ContactEdge[] firstEdges;
    ContactEdge[] secondEdges;
    
    InsertionSorter scratch;
    
    int size;

    EdgeList(KRCR world) {
        firstEdges = new ContactEdge[1 << 10];
        secondEdges = new ContactEdge[1 << 10];
        scratch = new InsertionSorter(world);
    }

    final void add(ContactEdge fst, ContactEdge snd) {
        // Both arrays double together. At capacity 1024, adding when size reaches 1023 grows them
        // to 2048.
        if (size + 1 >= firstEdges.length) {
            firstEdges = Arrays.copyOf(firstEdges, firstEdges.length << 1);
            secondEdges = Arrays.copyOf(secondEdges, secondEdges.length << 1);
        }
        firstEdges[size] = fst;
        secondEdges[size] = snd;
        size++;
    }

    /**
     * Each array is searched by reference on its own, and later entries shift left to keep order.
     */
    final void remove(ContactEdge fst, ContactEdge snd) {
        int index1 = -1, index2 = -1;
        for (int i = 0; i < size; i++) {
            if (firstEdges[i] == fst) {
                index1 = i;
                break;
            }
        }
        if (index1 != -1 && index1 != size - 1) {
            System.arraycopy(firstEdges, index1 + 1, firstEdges, index1, size - index1 - 1);
        }
        for (int i = 0; i < size; i++) {
            if (secondEdges[i] == snd) {
                index2 = i;
                break;
            }
        }
        if (index2 != -1 && index2 != size - 1) {
            System.arraycopy(secondEdges, index2 + 1, secondEdges, index2, size - index2 - 1);
        }
        size--;

    }
}
