package com.car.supercarsound.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.car.supercarsound.R
import com.car.supercarsound.model.CarProfile

/** One item_car row per car: image, name and brand; a tap hands the car to onClick. */
class CarAdapter(
    private val cars: List<CarProfile>,
    private val onClick: (CarProfile) -> Unit
) : RecyclerView.Adapter<CarAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.ivCarImage)
        val name: TextView = view.findViewById(R.id.tvCarName)
        val brand: TextView = view.findViewById(R.id.tvBrand)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_car, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val car = cars[position]
        holder.image.setImageResource(car.imageResId)
        // BNK profiles carry their display name as a plain string, the others as a resource.
        holder.name.text = if (car.isBnk) car.name else holder.itemView.context.getString(car.nameRes)
        holder.brand.text = car.brand
        holder.itemView.setOnClickListener { onClick(car) }
    }

    override fun getItemCount(): Int = cars.size
}
