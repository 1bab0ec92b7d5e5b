/*
 * Turns timing ratios into meter descriptions and beat layouts. computeMeter and
 * computeSimpleMeter both double a fractional value until it is whole. They then shrink the
 * numerator by dividing out factors under size rules, and return a MeterInfo, or null when no
 * whole value is reached. computeBeatPattern maps a supported numerator and denominator pair to a
 * fixed BeatPattern and throws for anything outside its table. The methods share no state and rely
 * only on RoundingUtils and EmulatorCore lookups.
 */
package app.sequencer;

import app.util.RoundingUtils;

public class MeterCalculator
{
    /**
     * Plain result holder. computeMeter puts the type label into text (null where isKindThree
     * holds with unit 4) and the caret or grouping string into subText, while computeSimpleMeter
     * leaves subText null.
     */
    public static class MeterInfo 
    {
        public int numerator;
        public int denominator;
        public String text;
        public String subText;
    
        public MeterInfo(int numerator, int denominator, String text, String subText)
        {
            this.numerator = numerator;
            this.denominator = denominator;
            
            this.text = text;
            this.subText = subText;
        }
    }
    
    /////////////////////////////////////////
    // computeMeter
    /////////////////////////////////////////
    protected static MeterInfo computeMeter(int p1, int p2, int p3, boolean p4)
    {
        // p2 * p1 is multiplied as int before the cast, so very large inputs overflow before the
        // division. Example: p1 = 3, p2 = 1, p3 = 2 gives value 1.5.
        double value = (double)(p2 * p1) / p3;
        
        int unit = 4;
        
        double scaled = value;
        
        // double until the value is whole or the unit reaches 64
        while ((RoundingUtils.roundDouble(scaled, 2) > (int)scaled) && (unit < 64)) {
            scaled *= 2.0;
            unit *= 2;
        }
        
        // Only taken when the value stayed fractional after doubling. Here unit restarts at 4 and
        // the original unscaled value is rescaled instead.
        if (p4 && (RoundingUtils.roundDouble(scaled, 2) > (int)scaled) && !EmulatorCore.isBuffered(p3)) {
            int t = EmulatorCore.categorize(p3);
            
            unit = 4;
            
            if (t >= 3) {
                // The first pass multiplies by the categorize result and later passes multiply by
                // 2. With t = 3, unit goes 4, 12, 24, 48 and stops there. If t is below 3 nothing
                // is multiplied and value keeps its original fraction.
                while ((RoundingUtils.roundDouble(value, 2) > (int)value) && (unit < 48)) {
                    value *= (double)t;
                    unit *= t;
                    t = 2;
                }
            }
        }
        else {
            // The doubled value is used whether whole or not; a still-fractional one fails the
            // check below and yields null.
            value = scaled;
        }
        
        String s = null;
        
        int m = (int)value;
        
        if (RoundingUtils.roundDouble(value, 2) == m) {
         
            boolean b = false;
            
            int denominator = 8;
            
            int n;
            
            String text;
            
            boolean f = EmulatorCore.isKindThree(p3);
            
            // This branch leaves s null and sets b, so the grouping text is built at the end and
            // the numerator is tripled against the default denominator 8.
            if (f && unit == 4) {
                n = m * 3;
                text = null;
                b = true;
            } 
            else {
                // Here s is the type label and text starts as the caret marker, which the final
                // else branch clears.
                s = EmulatorCore.typeLabel(p3);
                
                f = EmulatorCore.isKindThree(p3);
                
                text = "^";
                
                if ((!f) && ((m % 3) == 0) && unit == 8) {
                    // t is reduced to its odd part, or to 2 when it is a power of two: 12 gives 3,
                    // 8 gives 2. With m = 3 and t = 12 the result is 9 over 24.
                    int t = EmulatorCore.categorize(p3);
                    
                    // strip factors of two while the result stays at least 2
                    while ((t % 2) == 0) {
                        int half = t / 2;
                        if (half < 2) {
                            break;
                        }
                        t = half;
                    }
                    
                    denominator = unit * t;
                    n = m * t;
                } 
                else if (EmulatorCore.isKindThree(p3) && unit == 8) {
                    // When isKindThree holds and unit is 8, the value is also expressed over 24
                    // with a tripled numerator.
                    denominator = unit * 3;
                    n = m * 3;
                }
                else {
                    text = null;
                    denominator = unit;
                    n = m;
                }
            }
            
            if (b) {
                // g runs downward, so the first divisor found gives the smallest quotient that
                // meets the rule. Example m = 8: n = 24, quotients 2, 3, 4, 6 and 8 fail and 12
                // passes, so n becomes 12.
                for (int g=n-1; g>1; g--) {
                    if ((n % g) == 0) {
                        int reduced = (n / g);
                        if (((n > 24) && (n < 36) && ((reduced % 3) == 0) && (reduced > 6)) || (((reduced % 3) == 0) && (reduced >= 12))) {
                            n = reduced;
                            break;
                        }
                    }
                }
                
                // m is reduced against unit in the same way: for m = 8 and unit 4, quotient 2
                // fails and 4 passes, giving m = 4.
                for (int g=m-1; g>1; g--) {
                    if ((m % g) == 0) {
                        int reduced = (m / g);
                        if (((m > (unit * 2)) && (m < (unit * 3)) && (reduced > (unit / 2))) || (reduced >= unit)) {
                            m = reduced;
                            break;
                        }
                    }
                }
            }
            else {
                // Same divisor search against denominator: with n = 8 and denominator 4, quotient
                // 2 fails and 4 passes, so 8/4 becomes 4/4. A prime n has no divisor and stays as
                // it is.
                for (int g=n-1; g>1; g--) {
                    if ((n % g) == 0) {
                        int reduced = (n / g);
                        if (((n > (denominator * 2)) && (n < (denominator * 3)) && (reduced > (denominator / 2))) || (reduced >= denominator)) {
                            n = reduced;
                            break;
                        }
                    }
                }
            }
            
            if (b && s == null) {
                // Built from the reduced m and unit, with thin spaces (U+2009) before the label.
                // For m = 4 and unit 4 it reads "(4/4", a thin space, the label and ")".
                String group = "(" + m + "/" + unit + "\u2009" + EmulatorCore.typeLabel(p3) + ")";
                
                if (text == null) {
                    text = group;
                }
                else {
                    text = text + "\u2009" + group;
                }
            }
            
            // The argument order puts s in MeterInfo.text and the local text in subText.
            return new MeterInfo(n, denominator, s, text);
        }
        else {
            // Null means no whole value was reached within the unit limits.
            return null;
        }
    }
    
    /////////////////////////////////////////
    // computeSimpleMeter
    /////////////////////////////////////////
    public static MeterInfo computeSimpleMeter(double p1)
    {
        // Same doubling as computeMeter, applied to p1 directly: 1.5 becomes 3 over 8, and 6.0
        // stays 6 over 4.
        int n = 4;
        
        double b = p1;
        
        /////////////////////////////////////////
        // double until the value is whole or
        // the pulse count reaches 64
        /////////////////////////////////////////
        while ((RoundingUtils.roundDouble(b, 2) > (int)b) && (n < 64)) {
            b *= 2.0;
            n *= 2;
        }
        
        ////////////////////////////////////////
        // found a match?
        ////////////////////////////////////////
        if (RoundingUtils.roundDouble(b, 2) != (int)b) {
            return null;
        }
        
        ////////////////////////////////////////
        // now that we have a decent 'n'
        // check type
        ////////////////////////////////////////
        int m = (int)b;
        
        // The label is looked up through the ratio table entry that indexOfRatioValue returns for
        // p1.
        int k = EmulatorCore.indexOfRatioValue(p1);
        
        String s = EmulatorCore.typeLabel(EmulatorCore.getRatios()[k].type);
        
        ////////////////////////////////////////
        // generates simplified notations
        ////////////////////////////////////////
        for (int j=m-1; j>1; j--) {
            // Keeps the smallest quotient above half of n, and only the numerator changes. For 6
            // over 4, quotients 2 and 3 are tried and 3 is kept, giving 3/4. For 4 over 4 the
            // value stays, since 2 is not above 2.
            if ((m % j) == 0) {
                int l = m / j;
                if (l > (n / 2)) {
                    m = l;
                    break;
                }
            }
        }
        
        return new MeterInfo(m, n, s, null);
    }
    
    ///////////////////////////////////////////////
    // class: BeatPattern
    ///////////////////////////////////////////////
    protected static class BeatPattern
    {
        /**
         * Result of computeBeatPattern; its fields are set only from that method's table,
         * optionally doubled by the quick rule.
         */
        int beats;
        int beatUnit;
        int subdivision;
    
        BeatPattern(int beats, int beatUnit, int subdivision)
        {
            this.beats = beats;
            this.beatUnit = beatUnit;
            this.subdivision = subdivision;
        }
    }
    
    ///////////////////////////////////////////////
    // computeBeatPattern
    ///////////////////////////////////////////////
    protected static BeatPattern computeBeatPattern(int numerator, int denominator, boolean quick)
    {
        // Each supported pair sets all three fields. Unlisted numerators such as 8/4, and any
        // denominator other than 2, 4 or 8, throw a RuntimeException naming the value.
        int beats = -1;
        int beatUnit = -1;
        int subdivision = -1;
        
        switch (denominator) 
        {
            // For denominator 2, numerators 1 to 3 give the same beats as the matching n/4
            // entries, with subdivision 4 and beat unit 1.
            case 2:
                switch (numerator) 
                {
                    case 1:
                        beats = 4;
                        break;
                        
                    case 2:
                        beats = 8;
                        break;
                    
                    case 3:
                        beats = 12;
                        break;
                        
                    default:
                        throw new RuntimeException("ERROR: Unsupported Time Signature - "+numerator+"/"+denominator); 
                }
                
                subdivision = 4;
                beatUnit = 1;
                break;
            
            case 4:
                switch (numerator) 
                {
                    case 1:
                        beats = 4; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                        
                    case 2: 
                        beats = 8; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                    
                    case 3: 
                        beats = 12; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                    
                    case 4: 
                        beats = 16; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                    
                    case 5: 
                        beats = 4; 
                        subdivision = 4; 
                        beatUnit = 5; 
                        break;
                    
                    case 6: 
                        beats = 12; 
                        subdivision = 4; 
                        beatUnit = 2; 
                        break;
                        
                    case 7: 
                        beats = 4; 
                        subdivision = 4; 
                        beatUnit = 7; 
                        break;
                    
                    case 9: 
                        beats = 9; 
                        subdivision = 4; 
                        beatUnit = 4; 
                        break;
                        
                    default: throw new RuntimeException("ERROR: Unsupported Time Signature - "+numerator+"/"+denominator);
                }
                
                break;
            
            case 8:
                switch (numerator) 
                {
                    case 2:
                        beats = 4; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                    
                    case 3: 
                        beats = 3; 
                        subdivision = 3; 
                        beatUnit = 1; 
                        break;
                        
                    case 4: 
                        beats = 8; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                        
                    case 5: 
                        beats = 10; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                        
                    case 6: 
                        beats = 6; 
                        subdivision = 3; 
                        beatUnit = 1; 
                        break;
                    
                    case 7: 
                        beats = 14; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                    
                    case 8: 
                        beats = 16; 
                        subdivision = 4; 
                        beatUnit = 1; 
                        break;
                        
                    case 9: 
                        beats = 9; 
                        subdivision = 3; 
                        beatUnit = 1; 
                        break;
                    
                    case 10: 
                        beats = 10; 
                        subdivision = 4; 
                        beatUnit = 2; 
                        break;
                    
                    case 11: 
                        beats = 11; 
                        subdivision = 4; 
                        beatUnit = 2; 
                        break;
                    
                    case 12: 
                        beats = 12; 
                        subdivision = 3; 
                        beatUnit = 1; 
                        break;
                    
                    case 13: 
                        beats = 13; 
                        subdivision = 4; 
                        beatUnit = 2; 
                        break;
                    
                    case 14: 
                        beats = 14; 
                        subdivision = 4; 
                        beatUnit = 2; 
                        break;
                    
                    case 15: 
                        beats = 15; 
                        subdivision = 3; 
                        beatUnit = 1; 
                        break;
                    
                    case 18: 
                        beats = 6; 
                        subdivision = 3; 
                        beatUnit = 3; 
                        break;
                        
                    default: 
                        throw new RuntimeException("ERROR: Unsupported Time Signature - "+numerator+"/"+denominator); 
                     
                }
                
                break;
                
            default:
                throw new RuntimeException("ERROR: Unsupported Time Signature denominator - "+denominator);
        }
        
        ///////////////////////////////////////////////
        // reject patterns without a subdivision
        ///////////////////////////////////////////////
        if (subdivision == -1) {
            throw new RuntimeException("ERROR: Invalid Pattern Timing!");
        }
        
        ///////////////////////////////////////////////
        // this triggers potential subdivision
        ///////////////////////////////////////////////
        if (quick) {
            // Example 6/8: 6 beats is at most 8, so it becomes 12 beats with subdivision 6.
            // Example 4/4: 16 beats, so beatUnit doubles from 1 to 2 and subdivision becomes 8.
            // Patterns with more than 8 beats and a beatUnit above 4 are left unchanged.
            if (beats <= 8) {
                subdivision *= 2;
                beats *= 2;
            }
            else if (beatUnit <= 4) {
                subdivision *= 2;
                beatUnit *= 2;
            }
        }
        
        return new BeatPattern(beats, beatUnit, subdivision);
    }
    
}
