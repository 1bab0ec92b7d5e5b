package com.jalvilix.gstompercommon;

// Android resource id values.
public final class LayoutIds
{
  /**
   * These are compile-time constants, so Java copies each value into every class that reads it.
   * Changing a value here has no effect on already-built callers until they are recompiled. Each
   * value must equal the id the resource build assigns; a stale value makes a lookup hit a
   * different resource or fail. In hex every id here has the form 0x7F09xxxx: package byte 0x7F,
   * type byte 0x09, then a 16-bit entry index. For example, 2131296290 = 0x7F090022, entry 34.
   */
  public static final int resIdA = 2131296290;
  public static final int resIdB = 2131296291;
  public static final int resIdC = 2131296293;
  public static final int resIdD = 2131296294;
  public static final int resIdE = 2131296295;
  public static final int resIdF = 2131296296;
  public static final int resIdG = 2131296297;
  public static final int resIdH = 2131296298;
  public static final int resIdI = 2131296299;
  public static final int resIdJ = 2131296300;
  public static final int resIdK = 2131296301;
  public static final int resIdL = 2131296302;
  public static final int resIdM = 2131296303;
  public static final int resIdN = 2131296304;
  public static final int resIdO = 2131296307;
  public static final int resIdP = 2131296312;
  public static final int resIdQ = 2131296317;
  public static final int resIdR = 2131296318;
  public static final int resIdS = 2131296319;
  public static final int resIdT = 2131296320;
  public static final int resIdU = 2131296321;
  public static final int resIdV = 2131296322;
  public static final int resIdW = 2131296323;
  public static final int resIdX = 2131296325;
  public static final int resIdY = 2131296326;
  public static final int resIdZ = 2131296327;

  /**
   * Within each group the values rise strictly, and no two constants in the class share a value. A
   * duplicate would make two names point at one resource. Gaps between neighbouring values are
   * entries that this class does not name.
   */
  public static final int resIdA0 = 2131296370;
  public static final int resIdB0 = 2131296371;
  public static final int resIdC0 = 2131296372;
  public static final int resIdD0 = 2131296379;
  public static final int resIdE0 = 2131296386;
  public static final int resIdF0 = 2131296387;
  public static final int resIdG0 = 2131296388;
  public static final int resIdH0 = 2131296404;
  public static final int resIdI0 = 2131296405;
  public static final int resIdJ0 = 2131296406;
  public static final int resIdK0 = 2131296416;
  public static final int resIdL0 = 2131296417;
  public static final int resIdM0 = 2131296418;
  public static final int resIdN0 = 2131296425;
  public static final int resIdO0 = 2131296426;
  public static final int resIdP0 = 2131296428;
  public static final int resIdQ0 = 2131296431;
  public static final int resIdR0 = 2131296440;
  public static final int resIdS0 = 2131296444;
  public static final int resIdT0 = 2131296450;
  public static final int resIdU0 = 2131296451;
  public static final int resIdV0 = 2131296459;
  public static final int resIdW0 = 2131296460;
  public static final int resIdX0 = 2131296461;
  public static final int resIdY0 = 2131296469;
  public static final int resIdZ0 = 2131296471;

  /**
   * This group holds the lowest ids in the class, 0x7F090001 (2131296257) through 0x7F090021
   * (2131296289). The uppercase group above starts at the next entry, 0x7F090022.
   */
  public static final int resIdLowerA = 2131296257;
  public static final int resIdLowerB = 2131296258;
  public static final int resIdLowerC = 2131296260;
  public static final int resIdLowerD = 2131296262;
  public static final int resIdLowerE = 2131296263;
  public static final int resIdLowerF = 2131296264;
  public static final int resIdLowerG = 2131296268;
  public static final int resIdLowerH = 2131296269;
  public static final int resIdLowerI = 2131296270;
  public static final int resIdLowerJ = 2131296272;
  public static final int resIdLowerK = 2131296273;
  public static final int resIdLowerL = 2131296274;
  public static final int resIdLowerM = 2131296276;
  public static final int resIdLowerN = 2131296277;
  public static final int resIdLowerO = 2131296278;
  public static final int resIdLowerP = 2131296279;
  public static final int resIdLowerQ = 2131296280;
  public static final int resIdLowerR = 2131296281;
  public static final int resIdLowerS = 2131296282;
  public static final int resIdLowerT = 2131296283;
  public static final int resIdLowerU = 2131296284;
  public static final int resIdLowerV = 2131296285;
  public static final int resIdLowerW = 2131296286;
  public static final int resIdLowerX = 2131296287;
  public static final int resIdLowerY = 2131296288;
  public static final int resIdLowerZ = 2131296289;

  public static final int resIdLowerA0 = 2131296328;
  public static final int resIdLowerB0 = 2131296329;
  public static final int resIdLowerC0 = 2131296330;
  public static final int resIdLowerD0 = 2131296331;
  public static final int resIdLowerE0 = 2131296332;
  public static final int resIdLowerF0 = 2131296334;
  public static final int resIdLowerG0 = 2131296339;
  public static final int resIdLowerH0 = 2131296340;
  public static final int resIdLowerI0 = 2131296342;
  public static final int resIdLowerJ0 = 2131296344;
  public static final int resIdLowerK0 = 2131296346;
  public static final int resIdLowerL0 = 2131296348;
  public static final int resIdLowerM0 = 2131296349;
  public static final int resIdLowerN0 = 2131296351;
  public static final int resIdLowerO0 = 2131296352;
  public static final int resIdLowerP0 = 2131296353;
  public static final int resIdLowerQ0 = 2131296354;
  public static final int resIdLowerR0 = 2131296357;
  public static final int resIdLowerS0 = 2131296358;
  public static final int resIdLowerT0 = 2131296359;
  public static final int resIdLowerU0 = 2131296362;
  public static final int resIdLowerV0 = 2131296365;
  public static final int resIdLowerW0 = 2131296366;
  public static final int resIdLowerX0 = 2131296367;
  public static final int resIdLowerY0 = 2131296368;
  public static final int resIdLowerZ0 = 2131296369;

  /**
   * These are the highest ids in the class, up to 0x7F0900FE (2131296510). They stay inside the
   * same 0x7F09 type range as every other constant here.
   */
  public static final int resIdLowerA1 = 2131296475;
  public static final int resIdLowerB1 = 2131296476;
  public static final int resIdLowerC1 = 2131296477;
  public static final int resIdLowerD1 = 2131296478;
  public static final int resIdLowerE1 = 2131296479;
  public static final int resIdLowerF1 = 2131296480;
  public static final int resIdLowerG1 = 2131296481;
  public static final int resIdLowerH1 = 2131296483;
  public static final int resIdLowerI1 = 2131296484;
  public static final int resIdLowerJ1 = 2131296486;
  public static final int resIdLowerK1 = 2131296487;
  public static final int resIdLowerL1 = 2131296496;
  public static final int resIdLowerM1 = 2131296498;
  public static final int resIdLowerN1 = 2131296499;
  public static final int resIdLowerO1 = 2131296500;
  public static final int resIdLowerP1 = 2131296506;
  public static final int resIdLowerQ1 = 2131296508;
  public static final int resIdLowerR1 = 2131296510;
}
