package textComponent.event;

import java.util.EventListener;

public interface FoldChangeListener extends EventListener {
	/**
	 * One fold was collapsed or expanded.
	 */
	public void foldChanged(FoldChangeEvent event);

	/**
	 * Folds of a whole level, or all folds, changed.
	 */
	public void foldStructureChanged();
}
