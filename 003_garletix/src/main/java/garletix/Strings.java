package garletix;

import java.util.Vector;

public class Strings extends ConfigReader {

	public static String[][] menuTable;
	public static void loadTable() {
		int backup = markerIndex;
		int i = 0;
		markerIndex = -1;
		seekMarker("Main");
		markerIndex = backup;
	
		Vector temp = new Vector();
		String line;
		while ((line = readLine()).charAt(0) != '[') {
			temp.addElement(line);
		}
		
		menuTable = new String[temp.size()][6];
		for (i = 0; i < temp.size(); i++) {
			String string = (String) temp.elementAt(i);
			for (int j = 0; j < 6; j++) {
				int pos = string.indexOf('|');
				if (pos != -1) {
					menuTable[i][j] = string.substring(0, pos).trim();
					string = string.substring(pos + 1);
				} else {
					menuTable[i][j] = string.trim();
				}
			}
		}		
	}
	
	public static void loadConfig() {
		seekMarker("PP");
		
	text01 = readLine();
	text02 = readLine();
	text03 = readLine();
	text04 = readLine();
	text05 = readLine();
	text06 = readLine();
	text07 = readLine();
	text08 = readLine();
	text09 = readLine();
	text10 = readLine();
	text11 = readLine();
	text12 = readLine();
	text13 = readLine();
	text14 = readLine();
	text15 = readLine();
	text16 = readLine();
	text17 = readLine();
	text18 = readLine();
	text19 = readLine();
	text20 = readLine();
	text21 = readLine();
	text22 = readLine();
	text23 = readLine();
	text24 = readLine();
	text25 = readLine();
	text26 = readLine();
	text27 = readLine();
	text28 = readLine();
	text29 = readLine();
	text30 = readLine();
	text31 = readLine();
	text32 = readLine();
	text33 = readLine();
	text34 = readLine();
	text35 = readLine();
	text36 = readLine();
	text37 = readLine();
	text38 = readLine();
	text39 = readLine();
	text40 = readLine();
	text41 = readLine();
	text42 = readLine();
	text43 = readLine();
	text44 = readLine();
	text45 = readLine();
	text46 = readLine();
	text47 = readLine();
	text48 = readLine();
	text49 = readLine();
	text50 = readLine();
	text51 = readLine();
	text52 = readLine();
	text53 = readLine();
	// this line is skipped
	readLine();
	
	text54 = readLine();
	text55 = readLine();
	text56 = readLine();
	text57 = readLine();
	text58 = readLine();
	text59 = readLine();
	text60 = readLine();
	text61 = readLine();
	text62 = readLine();
	text63 = readLine();
	text64 = readLine();
	text65 = readLine();
	text66 = readLine();
	text67 = readLine();
	text68 = readLine();
	text69 = readLine();
	text70 = readLine();
	text71 = readLine();
	text72 = readLine();
	text73 = readLine();
	text74 = readLine();
	text75 = readLine();
	text76 = readLine();
	text77 = readLine();
	text78 = readLine();
	text79 = readLine();
	text80 = readLine();
	text81 = readLine();
	text82 = readLine();
	text83 = readLine();
	text84 = readLine();
	text85 = readLine();
	text86 = readLine();
	text87 = readLine();
	text88 = readLine();
	text89 = readLine();
	text90 = readLine();
	text91 = readLine();
	text92 = readLine();
	text93 = readLine();
	text94 = readLine();
	text95 = readLine();
	text96 = readLine();
	text97 = readLine();
	text98 = readLine();
	text99 = readLine();
	text100 = readLine();
	text101 = readLine();
	text102 = readLine();
	text103 = readLine();
		
	}
	
	public static String text01;
	public static String text02;
	public static String text03;
	public static String text04;
	public static String text05;
	public static String text06;
	public static String text07;
	public static String text08;
	public static String text09;
	public static String text10;
	public static String text11;
	public static String text12;
	public static String text13;
	public static String text14;
	public static String text15;
	public static String text16;
	public static String text17;
	public static String text18;
	public static String text19;
	public static String text20;
	public static String text21;
	public static String text22;
	public static String text23;
	public static String text24;
	public static String text25;
	public static String text26;
	public static String text27;
	public static String text28;
	public static String text29;
	public static String text30;
	public static String text31;
	public static String text32;
	public static String text33;
	public static String text34;
	public static String text35;
	public static String text36;
	public static String text37;
	public static String text38;
	public static String text39;
	public static String text40;
	public static String text41;
	public static String text42;
	public static String text43;
	public static String text44;
	public static String text45;
	public static String text46;
	public static String text47;
	public static String text48;
	public static String text49;
	public static String text50;
	public static String text51;
	public static String text52;
	public static String text53;
	public static String text54;
	public static String text55;
	public static String text56;
	public static String text57;
	public static String text58;
	public static String text59;
	public static String text60;
	public static String text61;
	public static String text62;
	public static String text63;
	public static String text64;
	public static String text65;
	public static String text66;
	public static String text67;
	public static String text68;
	public static String text69;
	public static String text70;
	public static String text71;
	public static String text72;
	public static String text73;
	public static String text74;
	public static String text75;
	public static String text76;
	public static String text77;
	public static String text78;
	public static String text79;
	public static String text80;
	public static String text81;
	public static String text82;
	public static String text83;
	public static String text84;
	public static String text85;
	public static String text86;
	public static String text87;
	public static String text88;
	public static String text89;
	public static String text90;
	public static String text91;
	public static String text92;
	public static String text93;
	public static String text94;
	public static String text95;
	public static String text96;
	public static String text97;
	public static String text98;
	public static String text99;
	public static String text100;
	public static String text101;
	public static String text102;
	public static String text103;
}
