/*
 * Callbacks that EditDialog calls from its fix and delete buttons; onDelete returning true
 * requests the removal animation.
 */
package net.quanotix.fadosh;

interface EditDialogEvent{
    
    /**
     * 
     * @param holder View.getTag()から返るHolder
     * @param cursor
     * @return trueならリストアイテム削除アニメーションを追加する
     */
    public abstract boolean onDelete(FadoshCursorAdapter.Holder holder,CW cursor);
    
    public abstract void onEditFix(EditDialog dlg,String first,String second,boolean checked,CW cursor);

}
