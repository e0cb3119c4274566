/*
 * Lists ArrivalDest trips in a RecyclerView and lets the user highlight one row. Each bind copies
 * the model's fields into the row's text views. It also recomputes the model's selected flag from
 * lastCheckedPosition, so the highlight follows a single adapter-held index. A click parses the
 * seat and vehicle texts already shown in the row. The row is refused with a toast when seats are
 * zero, or when a vehicle limit other than "00" is present and the vehicle count is zero;
 * otherwise it becomes the checked position and the whole list is rebound.
 */
package com.velnotro.nfc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotro.nfc.R;
import com.velnotro.nfc.model.ArrivalDest;

import java.util.ArrayList;

public class ArrivalDestAdapter extends RecyclerView.Adapter<ArrivalDestAdapter.ViewHolder> {

    Context context;
    ArrayList<ArrivalDest> arrivalDestItems;
    /**
     * Index of the highlighted row; -1 means nothing is chosen, and at most one position is held
     * at a time.
     */
    private int lastCheckedPosition = -1;

    public ArrivalDestAdapter(Context context, ArrayList<ArrivalDest> arrivalDestItems) {
        this.context = context;
        this.arrivalDestItems = arrivalDestItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.arrival_destination_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Numeric fields go through String.valueOf because setText with an int would be read as a
        // resource id.
        ArrivalDest arrivalDest = arrivalDestItems.get(position);
        holder.ship_trip_code.setText(arrivalDest.getShip_trip_code());
        holder.ship_code.setText(String.valueOf(arrivalDest.getShip_code()));
        holder.ship_start_end_time.setText(arrivalDest.getShip_start_end_time());
        holder.ship_seats.setText(arrivalDest.getShip_seats());
        holder.ship_vehicle_limit.setText(arrivalDest.getShip_vehicle_limit());
        holder.ship_total_time.setText(arrivalDest.getShip_total_time());
        holder.ship_passenger.setText(arrivalDest.getShip_passenger());
        holder.ship_adult_price.setText(String.valueOf(arrivalDest.getShip_adult_price()));
        holder.ship_children_price.setText(String.valueOf(arrivalDest.getShip_children_price()));
        holder.ship_infant_price.setText(String.valueOf(arrivalDest.getShip_infant_price()));
        holder.ship_trip_code_manual.setText(arrivalDest.getShip_trip_code_manual());
        holder.ship_vehicle_charge.setText(String.valueOf(arrivalDest.getShip_vehicle_charge()));
        holder.ship_time.setText(arrivalDest.getShip_time());
        holder.ship_date.setText(arrivalDest.getShip_date());

        holder.adultsVatPer.setText(arrivalDest.getAdultsVatPer());
        holder.adultsVatAmount.setText(arrivalDest.getAdultsVatAmount());
        holder.childVatPer.setText(arrivalDest.getChildVatPer());
        holder.childVatAmount.setText(arrivalDest.getChildVatAmount());
        holder.infantVatPer.setText(arrivalDest.getInfantVatPer());
        holder.infantVatAmount.setText(arrivalDest.getInfantVatAmount());
        holder.vehicleVatPer.setText(arrivalDest.getVehicleVatPer());
        holder.vehicleVatAmount.setText(arrivalDest.getVehicleVatAmount());

        // check last position
        arrivalDest.setSelected(position == lastCheckedPosition);

        // set background color
        if (arrivalDest.isSelected()) {
            // Color.parseColor reads eight hex digits as alpha first, then red, green and blue, so
            // the selected row gets a translucent tint over the list background.
            holder.relative_click.setBackgroundColor(Color.parseColor("#1E4C8B26"));
        } else {
            holder.relative_click.setBackgroundColor(Color.WHITE);
        }


    }

    @Override
    public int getItemCount() {
        return arrivalDestItems.size();
    }

    /**
     * Kept as an inner, non-static class so its click listener can reach the adapter's context,
     * lastCheckedPosition and notifyDataSetChanged.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView ship_trip_code, ship_code, ship_start_end_time, ship_seats, ship_vehicle_limit, ship_total_time,
                ship_passenger, ship_adult_price, ship_children_price, ship_infant_price,
                ship_trip_code_manual, ship_vehicle_charge, ship_time, ship_date;

        TextView adultsVatPer, adultsVatAmount, childVatPer, childVatAmount, infantVatPer, infantVatAmount, vehicleVatPer, vehicleVatAmount;

        RelativeLayout relative_click;

        public ViewHolder(View itemView) {
            super(itemView);

            ship_trip_code = (TextView) itemView.findViewById(R.id.ship_trip_code);
            ship_code = (TextView) itemView.findViewById(R.id.ship_code);
            ship_start_end_time = (TextView) itemView.findViewById(R.id.ship_start_end_time);
            ship_seats = (TextView) itemView.findViewById(R.id.ship_seats);
            ship_vehicle_limit = (TextView) itemView.findViewById(R.id.ship_vehicle_limit);
            ship_total_time = (TextView) itemView.findViewById(R.id.ship_total_time);
            ship_passenger = (TextView) itemView.findViewById(R.id.ship_passenger);
            ship_adult_price = (TextView) itemView.findViewById(R.id.ship_adult_price);
            ship_children_price = (TextView) itemView.findViewById(R.id.ship_children_price);
            ship_infant_price = (TextView) itemView.findViewById(R.id.ship_infant_price);
            ship_trip_code_manual = (TextView) itemView.findViewById(R.id.ship_trip_code_manual);
            ship_vehicle_charge = (TextView) itemView.findViewById(R.id.ship_vehicle_charge);
            ship_time = (TextView) itemView.findViewById(R.id.ship_time);
            ship_date = (TextView) itemView.findViewById(R.id.ship_date);


            adultsVatPer = (TextView) itemView.findViewById(R.id.adultsVatPer);
            adultsVatAmount = (TextView) itemView.findViewById(R.id.adultsVatAmount);
            childVatPer = (TextView) itemView.findViewById(R.id.childVatPer);
            childVatAmount = (TextView) itemView.findViewById(R.id.childVatAmount);
            infantVatPer = (TextView) itemView.findViewById(R.id.infantVatPer);
            infantVatAmount = (TextView) itemView.findViewById(R.id.infantVatAmount);
            vehicleVatPer = (TextView) itemView.findViewById(R.id.vehicleVatPer);
            vehicleVatAmount = (TextView) itemView.findViewById(R.id.vehicleVatAmount);


            relative_click = (RelativeLayout) itemView.findViewById(R.id.relative_click);

            relative_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The seat count is the first whitespace-separated token of the displayed
                    // text, for example 12 from "12 seats"; a non-numeric first token makes
                    // parseInt throw.
                    int checkSeats = Integer.parseInt(ship_seats.getText().toString().split("\\s")[0]);

                    if (checkSeats == 0) {
                        Toast.makeText(context, context.getString(R.string.no_seats_available), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The vehicle text is split the same way: for a text such as "3 of 05", index
                    // 0 gives the count 3 and index 2 gives the limit "05".
                    int checkVehicle = Integer.parseInt(ship_vehicle_limit.getText().toString().split("\\s")[0]);

                    boolean vehicle;
                    String checkVehicleLimit;

                    try {
                        // A text with fewer than three tokens throws here, and the catch treats it
                        // as limit "00", which skips the vehicle check.
                        checkVehicleLimit = ship_vehicle_limit.getText().toString().split("\\s")[2];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        checkVehicleLimit = "00";
                    }

                    // a vehicle limit of "00" (or none given) skips the vehicle check
                    if (checkVehicleLimit.equals("00"))
                        vehicle = false;
                    else
                        vehicle = true;

                    if (!vehicle) {

                        // getAdapterPosition gives the row's current place in the adapter.
                        // Rebinding every row clears the old highlight and applies the new one
                        // through onBindViewHolder.
                        lastCheckedPosition = getAdapterPosition();
                        notifyDataSetChanged();

                    } else {
                        // Only reached when a vehicle limit is shown, so a zero vehicle count
                        // blocks the selection and lastCheckedPosition stays as it was.
                        if (checkVehicle == 0) {
                            Toast.makeText(context, context.getString(R.string.no_vehicle_available), Toast.LENGTH_SHORT).show();
                        } else {
                            lastCheckedPosition = getAdapterPosition();
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }

    }


}
