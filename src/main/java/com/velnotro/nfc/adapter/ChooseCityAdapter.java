package com.velnotro.nfc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnotro.nfc.R;
import com.velnotro.nfc.model.Citys;

import java.util.ArrayList;
import java.util.List;

public class ChooseCityAdapter extends RecyclerView.Adapter<ChooseCityAdapter.ViewHolder>{


    /**
     * The list being shown; setFilter swaps it for a new list.
     */
    private List<Citys> cityses;
    private Context context;
    /**
     * Keeps the reference passed to the constructor; setFilter doesn't change it.
     */
    private List<Citys> mOriginalCityModel;


    public ChooseCityAdapter(Context context,List<Citys> cityses) {
        this.context = context;
        this.cityses = cityses;
        this.mOriginalCityModel = cityses;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Citys citys = cityses.get(position);

        // If any holder view is missing from the row, the catch skips this row's remaining fields
        // and only prints the exception.
        try {
            holder.city_id.setText(String.valueOf(citys.getCity_id()));
            holder.city.setText(citys.getCity());
            holder.city_json.setText(citys.getCity_json());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {

        return cityses.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView city_id;
        public TextView city;
        public TextView city_json;


        public ViewHolder(View itemView) {
            super(itemView);
            // Makes the whole row clickable so it receives click and touch events itself.
            itemView.setClickable(true);

            city_id = (TextView) itemView.findViewById(R.id.city_id);
            city = (TextView) itemView.findViewById(R.id.city);
            city_json = (TextView) itemView.findViewById(R.id.city_json);

        }

    }

    /**
     * Copies the given cities into a fresh list, so later changes to the caller's list don't
     * change the display. An empty list leaves no rows, and notifyDataSetChanged redraws every
     * row.
     */
    public void setFilter(List<Citys> cityModels) {
        cityses = new ArrayList<>();
        cityses.addAll(cityModels);
        notifyDataSetChanged();
    }


}
