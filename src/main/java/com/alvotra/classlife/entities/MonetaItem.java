/*
 * Holds one shop item, with its price, display price, store product id, images, description,
 * category, an item key and value, and a purchase flag. It adds these to the inherited id,
 * countryId and title that the GDZ constructor fills. The item can be passed between Android
 * components as a Parcelable. writeToParcel lets GDZ write its part first and then appends this
 * class's fields. The Parcel constructor calls super(in) and then reads the same fields in the
 * same order, so both lists must always be changed together. A few helper predicates classify the
 * item by its key or its purchase flag.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class MonetaItem extends GDZ implements Parcelable
{    
   public int price = 0;
   public String displayPrice = "";
   public String productId = "";
   public String imageUrl = "";
   public String previewImageUrl = "";
   public String description = "";
   public int quantity;
   public int categoryId = -1;
   public String itemKey = "";
   public int itemValue = -1;
   /**
    * Starts at -1. isPurchased treats only 1 as bought, so -1 and 0 both read as not purchased.
    */
   public int purchased = -1;
   public MonetaItem()
   {
      super(-1, "");
      
   }
   
   public MonetaItem(int gdzId, String ttl, int prc, String dspPrc, String prodId, String imgUrl, String prevImageUrl, String desc, int catgId, String ItemKey, int ItemValue, int intPurchased)
   {
      super(gdzId, ttl);
      price = prc;
      displayPrice = dspPrc;
      productId = prodId;
      imageUrl = imgUrl;
      previewImageUrl = prevImageUrl;
      description = desc;
      categoryId = catgId;
      itemKey = ItemKey;
      itemValue = ItemValue;
      purchased = intPurchased;
   }
   
   public String toString()
   {
      String ret = "MonetaItem [price=" + price + ", displayPrice=" + displayPrice + ", productId=" + productId + ", imageUrl=" + imageUrl + ", previewImageUrl=" + previewImageUrl
            + ", description=" + description + ", quantity=" + quantity + ", categoryId=" + categoryId + ", itemKey=" + itemKey + ", itemValue=" + itemValue
            + ", purchased=" + purchased + ", id=" + id + ", countryId=" + countryId + ", title=" + title + "]";      
      return ret;
   }

   @Override
   public int describeContents() 
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) 
   {
      // The superclass must write first, because the Parcel constructor calls super(in) before
      // reading anything. displayPrice sits after description here, unlike in the field list. The
      // reads below follow this write order, not the order of the declarations.
      super.writeToParcel(dest, flags);
      
      dest.writeInt(price);
      dest.writeString(productId);
      dest.writeString(imageUrl);
      dest.writeString(previewImageUrl);
      dest.writeString(description);
      dest.writeString(displayPrice);
      dest.writeInt(quantity);
      dest.writeInt(categoryId);
      dest.writeString(itemKey);
      dest.writeInt(itemValue);
      dest.writeInt(purchased);
   }

   public MonetaItem(Parcel in)
   {
      super(in);
      
      price = in.readInt();
      productId = in.readString();
      imageUrl = in.readString();
      previewImageUrl = in.readString();
      description = in.readString();
      displayPrice = in.readString();
      quantity = in.readInt();
      categoryId = in.readInt();
      itemKey = in.readString();
      itemValue = in.readInt();
      purchased = in.readInt();
   }

   public static final Parcelable.Creator<MonetaItem> CREATOR = new Parcelable.Creator<MonetaItem>() 
         {
            public MonetaItem createFromParcel(Parcel in) 
            {
               return new MonetaItem(in);
            }
   
            public MonetaItem[] newArray(int size) 
            {
               return new MonetaItem[size];
            }
      };

      /**
       * Compares itemKey with the enum constant's name, so the key must match it exactly,
       * including case.
       */
      public boolean isCoinsProduct()
      {
         return itemKey.equals(MagItemKeys.coins.name());
      }
      
      public boolean isTipsProduct()
      {
         return itemKey.equals(MagItemKeys.hangmanHint.name());
      }

      public boolean isPurchased()
      {
         return purchased == 1;
      }
}
