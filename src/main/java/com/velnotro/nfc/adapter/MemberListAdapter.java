/*
 * Shows passengers in a list, one row each with ID card number, name, ID type and pass type.
 * Lifting a finger on a row's edit area opens UserDetailActivity and passes that row's
 * PassUserDetail under "editMember". Rows are built from the list held by reference, and the touch
 * listener reads that list at touch time.
 */
package com.velnotro.nfc.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.UserDetailActivity;
import com.velnotro.nfc.model.PassUserDetail;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolder> {

    /**
     * Held by reference; getItemCount and the touch listener both read it live.
     */
    ArrayList<PassUserDetail> passengerItems;
    Context context;

    public MemberListAdapter(Context context, ArrayList<PassUserDetail> passengerItems) {
        this.context = context;
        this.passengerItems = passengerItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_row_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final PassUserDetail passUserDetail = passengerItems.get(position);

        // The "ID Card No : " prefix is a fixed English string, not a resource, so it doesn't
        // change with the language.
        holder.pass_userIDcardNo.setText("ID Card No : "+passUserDetail.getPass_userIDcardNo());
        holder.pass_userName.setText(passUserDetail.getPass_userName());
        holder.pass_userIDType.setText(passUserDetail.getPass_userIDType());
        holder.pass_userPassType.setText(passUserDetail.getPass_userPassType());

        // Set again on every bind, which replaces the listener from the holder's previous row and
        // captures this bind's position.
        holder.relative_edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Only on the finger lifted: a scroll gives ACTION_CANCEL instead.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = new Intent(context,UserDetailActivity.class);
                    // putExtra accepts the object only as Serializable or Parcelable. It is read
                    // from the list when touched, so it is whatever item that position holds at
                    // that moment.
                    i.putExtra("editMember",passengerItems.get(position));
                    context.startActivity(i);
                }

                // Returning false leaves the event unconsumed.
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return passengerItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView pass_userIDcardNo;
        TextView pass_userName;
        TextView pass_userIDType;
        TextView pass_userPassType;

        RelativeLayout relative_edit;


        public ViewHolder(View itemView) {
            super(itemView);

            pass_userIDcardNo = (TextView) itemView.findViewById(R.id.pass_userIDcardNo);
            pass_userName = (TextView) itemView.findViewById(R.id.pass_userName);
            pass_userIDType = (TextView) itemView.findViewById(R.id.pass_userIDType);
            pass_userPassType = (TextView) itemView.findViewById(R.id.pass_userPassType);

            relative_edit = (RelativeLayout) itemView.findViewById(R.id.relative_edit);

        }


    }
}
