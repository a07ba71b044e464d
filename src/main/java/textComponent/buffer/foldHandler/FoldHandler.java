package textComponent.buffer.foldHandler;

/**
 * For evaluate of the fold level like &#123;&#125;.
 */
public interface FoldHandler {
    /**
     * Get the fold level of the line.
     * @param line The line number.
     * @return The fold level.
     */
    public int getFoldLevel(int line);

    /**
     * Get the min fold level.
     * @return Min fold level.
     */
    public int getMinFoldLevel(); 

}
