/*
 * Dialog for one list row, built by a CommonList for a given position, that shows two editable
 * columns of that row and offers fix and delete buttons. Both buttons pass the work to an
 * EditDialogEvent. When a delete asks for it, the row's view fades out and collapses, and the end
 * listener gets a row chosen when the dialog was built. Errors thrown by the callbacks become
 * message dialogs.
 */
package net.quanotix.fadosh;

import android.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.PatternSyntaxException;

class EditDialog extends AlertDialog implements View.OnClickListener{
    
    final EditText first;
    final EditText second;
    final Button fixBtn;
    final Button delBtn;
    final CheckBox chx;
    /**
     * Wraps the adapter's live cursor, whose position the list can move, so it is set again before
     * each use.
     */
    final CW c;
    final int アニメ終了後に表示する行;
    protected final DocumentsSet doc;
    final CommonList ctx;
    final int itemIdx;

    final EditDialogEvent ev;
    
    public boolean isRubyAdd;
    
    /**
     * The second column's value as loaded, before any edit.
     */
    public String defaultPattern;

    EditDialog(CommonList ctx,EditDialogEvent ev,int p){
        super(ctx,R.style.CustomDialog);
        this.ctx=ctx;
        this.ev=ev;
        itemIdx=p;
        c=new CW(((FadoshCursorAdapter) ctx.listView.getAdapter()).getCursor());
        
        View dlgView=ctx.inflater.inflate(R.layout.item_dialog,null);
        first=(EditText) dlgView.findViewById(R.id.edit_title);
        second=(EditText) dlgView.findViewById(R.id.edit_author);
        fixBtn=(Button) dlgView.findViewById(R.id.fix_button);
        delBtn=(Button) dlgView.findViewById(R.id.delete_button);
        chx=(CheckBox) dlgView.findViewById(R.id.ruby_treated_general_check);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        fixBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);

        setView(dlgView);
        c.moveToPosition(p);
        doc=new DocumentsSet(c);
        // The last rows means within half a screen of the end: with 20 rows and 8 visible children
        // the limit is 16, so position 17 picks row 19, position 5 keeps the first visible row,
        // and zero() picks 0.
        boolean リストが最後ら辺 = c.getPosition() >= (c.getCount()-ctx.listView.getChildCount()/2);
        アニメ終了後に表示する行=c.zero() ? 0 : リストが最後ら辺 ? c.getCount()-1 :ctx.listView.getFirstVisiblePosition() ;// zeroは1移動できないので0を選択する
        ctx.listView.setSelection(アニメ終了後に表示する行);
        
        first.setHint(ctx.ITEMDIALOG_FIRST_HINT);
        second.setHint(ctx.ITEMDIALOG_SECOND_HINT);
        first.setText(c.str(ctx.ITEMDIALOG_FIRST_INSERT_DB_COL));
        defaultPattern=c.str(ctx.ITEMDIALOG_SECOND_INSERT_DB_COL);
        second.setText(c.str(ctx.ITEMDIALOG_SECOND_INSERT_DB_COL));

        // Checked only for the shared general_data entry.
        chx.setChecked("general_data".equals(c.str("hash")));
        
    }

    private void fix() {
        String f=first.getText().toString();
        String s=second.getText().toString();
        ev.onEditFix(this,f, s ,chx.isChecked(),c);
    }

    private void del() {
        // The Holder was stored by FadoshCursorAdapter under its layout id, so ITEM_LAYOUT has to
        // be that same id for this lookup to find it.
        FadoshCursorAdapter.Holder tag=(FadoshCursorAdapter.Holder)ctx.dialogLaunchItem.getTag(ctx.ITEM_LAYOUT);
        // The list may have moved the cursor since the dialog was built.
        c.moveToPosition(itemIdx);
        boolean anim=ev.onDelete(tag,c);
        this.dismiss();
        if(anim){
            Animation outAnim = AnimationUtils.loadAnimation(ctx,R.anim.doclist_out);
            // The 500 ms fade runs first; the collapse starts at 550 ms and lasts 550 ms plus the
            // row height in dp, because that class's setDuration adds the height.
            outAnim.setDuration(500);

            Animation danim=new ListItemDeleteOrAddAnimation(ctx.dialogLaunchItem,true);
            danim.setDuration(550);
            danim.setStartOffset(550);
            // false lets each child animation keep its own interpolator.
            AnimationSet as=new AnimationSet(false);

            as.addAnimation(outAnim);
            as.addAnimation(danim);
        
            as.setAnimationListener(new AnimeEndListReflesh(ctx, アニメ終了後に表示する行));
            ctx.dialogLaunchItem.startAnimation(as);
            this.dismiss();
        }
    }
    @Override
    public void onClick(View v) {

        // PatternSyntaxException is a RuntimeException, so it has to be caught before the general
        // RuntimeException handler.
        try{
            int btnId=v.getId();
            if (btnId == R.id.fix_button) {
                fix();
                
            } else if (btnId==R.id.delete_button ){
                del();
            }
        } catch (DialogMsgException e) {
            // A DialogMsgException closes the ruby add dialog and shows the dialog whose id it
            // carries.
            ctx.removeDialog(Replacelist.DIALOG_RUBY_ADD);
            ctx.showDialog(e.id);
            return;
        }catch(PatternSyntaxException e){
            e.printStackTrace();
            ctx.showDialog(R.string.msg_pattern_is_error);
            return;
        }catch(RuntimeException ex){
            ex.printStackTrace();
            ctx.showDialog(R.string.msg_pattern_is_error);
            return;
        }
    }
}
