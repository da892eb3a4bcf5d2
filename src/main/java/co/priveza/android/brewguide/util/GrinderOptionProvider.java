/*
 * Supplies the grind settings shown for each grinder model, as arrays of strings. A lazily created
 * singleton caches each array under the model's string resource id. getOptions matches the brand
 * name against the localized resource strings and calls the matching getter, which builds the
 * array on first use and returns the cached one afterwards. Most arrays are generated from numeric
 * ranges; the common list comes from a string array resource and the Capresso list is derived from
 * it.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GrinderOptionProvider{
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object.
     */
    private static volatile GrinderOptionProvider grinderOptionProvider;

    /**
     * These ids serve both as keys into the cache and as the strings getOptions compares against;
     * they are not final, so reassigning one changes both.
     */
    public static int COMMON= R.string.common;
    public static int CAPRESSO_INFINITY= R.string.capresso_infinity;
    public static int MAHLKONIG_EK43= R.string.mahlkonig_ek43 ;
    public static int MAHLKONIG_EK43S= R.string.mahlkonig_ek43s ;
    public static int BARATZA_SETTE=R.string.baratza_sette;
    public static int BARATZA_FORTE=R.string.baratza_forte;
    public static int BARATZA_VARIO=R.string.baratza_vario;
    public static int BARATZA_ENCORE= R.string.baratza_encore;
    public static int EG1= R.string.eg1;
    public static int BREVILLLE_SMART_GRINDER_PRO= R.string.breville_smart_grinder_pro;
    public static int HANDGROUND=R.string.handground;
    public static int KALITA_NEXT_G=R.string.kalita_next_g;
    public static int KALITA_NICE_CUT=R.string.kalita_nice_cut;
    public static int FUJI_ROYAL_R220 =R.string.fuji_royal_r220;

    /**
     * Callers receive the cached arrays themselves, so changing an element changes what later
     * calls return.
     */
    private HashMap<Integer,String[]> hashMap;



    private GrinderOptionProvider(){
        if(hashMap==null)
            hashMap=new HashMap<>();
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static GrinderOptionProvider getInstance(){
        if(grinderOptionProvider==null){
            synchronized (GrinderOptionProvider.class){
                if(grinderOptionProvider==null)
                    grinderOptionProvider=new GrinderOptionProvider();
            }
        }
        return grinderOptionProvider;
    }

    public String[] getOptions(Context context,String brand){
            String options[]=null;
            // Brand names are compared with the current locale's strings.
            if(context.getResources().getString(COMMON).equals(brand))
                options=getCommon(context);
            else if(context.getResources().getString(MAHLKONIG_EK43).equals(brand))
                options=getMahlkonigEK43();
            else if(context.getResources().getString(MAHLKONIG_EK43S).equals(brand))
                options=getMahlkonigEK43s();
            else if(context.getResources().getString(BARATZA_SETTE).equals(brand))
                options=getBaratzaSette();
            else if(context.getResources().getString(BARATZA_FORTE).equals(brand))
                options=getBaratzaForte();
            else if(context.getResources().getString(BARATZA_VARIO).equals(brand))
                options=getBaratzaVario();
            else if(context.getResources().getString(BARATZA_ENCORE).equals(brand))
                options=getBaratzaEncore();
            else if(context.getResources().getString(EG1).equals(brand))
                options=getEG1();
            else if(context.getResources().getString(CAPRESSO_INFINITY).equals(brand))
                options=getCapressoInfinity(context);
            else if(context.getResources().getString(BREVILLLE_SMART_GRINDER_PRO).equals(brand))
                options=getBrevilleSmartGringerPro();
            else if(context.getResources().getString(HANDGROUND).equals(brand))
                options=getHandground();
            else if(context.getResources().getString(KALITA_NEXT_G).equals(brand))
                options=getKalitaNextG();
            else if(context.getResources().getString(KALITA_NICE_CUT).equals(brand))
                options=getKalitaNiceCut();
            else if(context.getResources().getString(FUJI_ROYAL_R220).equals(brand))
                options=getFujiRoyalR220();
            // Null when the brand matches none of the known names.
            return options;
    }

    public String[] getCommon(Context context){
        if(hashMap.get(COMMON)==null){
            hashMap.put(COMMON,context.getResources().getStringArray(R.array.common_setting));
        }
        return hashMap.get(COMMON);
    }

    public String[] getMahlkonigEK43(){
        if(hashMap.get(MAHLKONIG_EK43)==null)
            hashMap.put(MAHLKONIG_EK43,createDoubleNumberArray(0,22.9,0.1,"",false));

        return hashMap.get(MAHLKONIG_EK43);
    }

    public String[] getMahlkonigEK43s(){
        if(hashMap.get(MAHLKONIG_EK43S)==null)
            hashMap.put(MAHLKONIG_EK43S,createDoubleNumberArray(1,16,0.1,"",false));

        return hashMap.get(MAHLKONIG_EK43S);
    }

    public String[] getBaratzaSette(){
        if(hashMap.get(BARATZA_SETTE)==null)
            hashMap.put(BARATZA_SETTE,createIntegerNumberArray(1,31,1,""));

        return hashMap.get(BARATZA_SETTE);
    }

    public String[] getBaratzaForte(){
        if(hashMap.get(BARATZA_FORTE)==null)
            hashMap.put(BARATZA_FORTE,createIntegerNumberArray(1,10,1,""));

        return hashMap.get(BARATZA_FORTE);
    }

    public String[] getBaratzaVario(){
        if(hashMap.get(BARATZA_VARIO)==null)
            hashMap.put(BARATZA_VARIO,createIntegerNumberArray(1,40,1,"#"));
        return hashMap.get(BARATZA_VARIO);
    }

    public String[] getBaratzaEncore(){
        if(hashMap.get(BARATZA_ENCORE)==null)
            hashMap.put(BARATZA_ENCORE,createIntegerNumberArray(1,40,1,"#"));
        return hashMap.get(BARATZA_ENCORE);
    }

    public String[] getEG1(){
        if(hashMap.get(EG1)==null)
            hashMap.put(EG1,createDoubleNumberArray(0,9.9,0.1,"",false));
        return hashMap.get(EG1);
    }

    public String[] getCapressoInfinity(Context context){
        if(hashMap.get(CAPRESSO_INFINITY)==null){
            // getCommon fills the common cache first, which is why this getter needs a Context.
            String common[]=getCommon(context);
            // each common setting is split into four sub-steps (1..4)
            String infinity[]=new String[common.length*4];
            int k=0;
            for(int i=0;i<common.length;i++){
                for(int j=0;j<4;j++){
                    // A common entry "X" becomes "X1", "X2", "X3" and "X4", in order.
                    infinity[k++]=common[i]+(j+1);
                }
            }

            hashMap.put(CAPRESSO_INFINITY,infinity);
        }
        return hashMap.get(CAPRESSO_INFINITY);
    }

    public String[] getBrevilleSmartGringerPro(){
        if(hashMap.get(BREVILLLE_SMART_GRINDER_PRO)==null)
            hashMap.put(BREVILLLE_SMART_GRINDER_PRO,createIntegerNumberArray(1,60,1,""));

        return hashMap.get(BREVILLLE_SMART_GRINDER_PRO);
    }

    public String[] getHandground(){
        if(hashMap.get(HANDGROUND)==null)
            hashMap.put(HANDGROUND,createIntegerNumberArray(1,8,1,""));

        return hashMap.get(HANDGROUND);
    }

    public String[] getKalitaNextG(){
        if(hashMap.get(KALITA_NEXT_G)==null)
            hashMap.put(KALITA_NEXT_G,createIntegerNumberArray(1,15,1,""));

        return hashMap.get(KALITA_NEXT_G);
    }

    public String[] getKalitaNiceCut(){
        if(hashMap.get(KALITA_NICE_CUT)==null)
            hashMap.put(KALITA_NICE_CUT,createDoubleNumberArray(1,8,0.5,"",true));

        return hashMap.get(KALITA_NICE_CUT);
    }

    public String[] getFujiRoyalR220(){
        if(hashMap.get(FUJI_ROYAL_R220)==null)
            hashMap.put(FUJI_ROYAL_R220,createDoubleNumberArray(1,10,0.5,"",true));

        return hashMap.get(FUJI_ROYAL_R220);
    }

    /**
     * With isOneDecimal, "0.#" drops a trailing zero (2.0 prints "2"); otherwise "0.0" always
     * shows one decimal. HALF_UP rounding hides the error that builds up from repeated addition,
     * e.g. 0.1+0.1+0.1 is 0.30000000000000004 but prints "0.3".
     */
    private String[] createDoubleNumberArray(double from,double to,double add,String prefix,boolean isOneDecimal){
        DecimalFormat decimalFormat;
        if(isOneDecimal)
            decimalFormat=new DecimalFormat("0.#");
        else
            decimalFormat=new DecimalFormat("0.0");

        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        List<String> tempList=new ArrayList<>();
        double x=from;
         // The do-while adds the first value even when from exceeds to.
         do{
             tempList.add(decimalFormat.format(x));
            x+=add;
        }while(x<=to);

        String strArray[]=new String[tempList.size()];

        for(int i=0;i<tempList.size();i++) {
            String string=tempList.get(i);
            // locales with a decimal comma are normalized to a dot
            if(string.contains(","))
                string=string.replace(",",".");

             strArray[i] =prefix+string;
        }
        return strArray;
    }

    /**
     * Builds whole-number settings from "from" to "to" inclusive, each with the prefix prepended.
     */
    private String[] createIntegerNumberArray(int from,int to,int add,String prefix){
        List<String> tempList=new ArrayList<>();
        int x=from;
        do{
            // Values below 1 get a leading "0", so 0 becomes "00"; every caller here starts at 1,
            // so this branch is not reached from this class.
            if(x<1)
                tempList.add("0"+x);
            else
                tempList.add(String.valueOf(x));

            x+=add;
        }while (x<=to);

        String strArray[]=new String[tempList.size()];

        for(int i=0;i<tempList.size();i++)
            strArray[i]=prefix+tempList.get(i);


        return strArray;
    }
}
