/*
 * Maps a country or territory name, given as text, to the integer ID of a bundled Android drawable
 * flag image, or to 0 when no image is known. The single static method turns the input into a
 * normalised key and then walks an ordered if/else chain of exact string comparisons, returning
 * the drawable ID from the first branch whose key equals it. No state is read or written between
 * calls, so calls need no set-up or ordering. Callers get only an ID; loading and showing the
 * image is left to them.
 */
package net.meltetro.util;

import net.meltetro.R;

import java.util.Locale;

/**
 * The lookup below is static, so callers use CountryFlag.getCountryFlagIcon(name) without creating
 * an instance.
 */
public class CountryFlag {
    private String tag = this.getClass().getSimpleName();

    /**
     * Builds a normalised key from countryName in three steps and returns the R.drawable ID of the
     * first branch whose string equals it, else 0. Matching is exact after normalisation: case is
     * ignored and spaces become underscores, but no other character is removed or translated. A
     * null argument throws NullPointerException at the split, before any comparison is made.
     */
    public static int getCountryFlagIcon(String countryName) {
        // Only the part before the first '.' is used, lower-cased with spaces as underscores
        String[] mCountryN = countryName.split("\\.");
        // split takes a regular expression, so the dot is escaped to mean a literal dot;
        // "Brazil.png" gives ["Brazil", "png"] and the key "brazil". String.split drops trailing
        // empty pieces, so an input made only of dots such as "..." yields an empty array, and the
        // fallback lower-cases the whole string, which then matches no branch. A leading dot, as
        // in ".png", makes the first piece "" and the result 0. Locale.ROOT keeps lower-casing the
        // same on every device; under a Turkish default locale "ITALY" would become a dotless-i
        // string that misses "italy".
        String countryKey = mCountryN.length == 0 ? countryName.toLowerCase(Locale.ROOT) : mCountryN[0].toLowerCase(Locale.ROOT);
        // Only the plain space character is replaced, one underscore per space, and nothing is
        // trimmed. "New Zealand" becomes "new_zealand" and matches, but "New  Zealand" with two
        // spaces becomes "new__zealand", " Spain" becomes "_spain", and "Guinea-Bissau" keeps its
        // hyphen; all three fall through to 0. Tabs and non-breaking spaces are also left as they
        // are.
        countryKey = countryKey.replace(" ", "_");
        // The chain is tested top to bottom with String.equals, so an unmatched key is compared
        // against every branch before reaching the final return. Because equals is exact, a key
        // can only satisfy a branch testing that very string, so where a new entry is placed does
        // not change what existing keys return. A new key must already be in normalised form:
        // lower case, underscores for spaces, and no dots.
        if (countryKey.equals("albania")) {
            // The branches return the drawable whose resource name is spelled like the key they
            // test; R.drawable fields are generated by the Android build from the image resources,
            // so a new branch compiles only once a drawable of that name exists.
            return R.drawable.albania;
        } else if (countryKey.equals("algeria")) {
            return R.drawable.algeria;
        } else if (countryKey.equals("angola")) {
            return R.drawable.angola;
        } else if (countryKey.equals("argentina")) {
            return R.drawable.argentina;
        } else if (countryKey.equals("armenia")) {
            return R.drawable.armenia;
        } else if (countryKey.equals("australia")) {
            return R.drawable.australia;
        } else if (countryKey.equals("austria")) {
            return R.drawable.austria;
        } else if (countryKey.equals("azerbaijan")) {
            return R.drawable.azerbaijan;
        } else if (countryKey.equals("bahrain")) {
            return R.drawable.bahrain;
        } else if (countryKey.equals("belarus")) {
            return R.drawable.belarus;
        } else if (countryKey.equals("belgium")) {
            return R.drawable.belgium;
        } else if (countryKey.equals("bolivia")) {
            return R.drawable.bolivia;
        } else if (countryKey.equals("bosnia_and_herzegovina")) {
            return R.drawable.bosnia_and_herzegovina;
        } else if (countryKey.equals("brazil")) {
            return R.drawable.brazil;
        } else if (countryKey.equals("bulgaria")) {
            return R.drawable.bulgaria;
        } else if (countryKey.equals("cameroon")) {
            return R.drawable.cameroon;
        } else if (countryKey.equals("canada")) {
            return R.drawable.canada;
        } else if (countryKey.equals("chile")) {
            return R.drawable.chile;
        } else if (countryKey.equals("china")) {
            return R.drawable.china;
        } else if (countryKey.equals("colombia")) {
            return R.drawable.colombia;
        } else if (countryKey.equals("congo_dr")) {
            return R.drawable.congo_dr;
        } else if (countryKey.equals("costa_rica")) {
            return R.drawable.costa_rica;
        } else if (countryKey.equals("cote_divoire")) {
            return R.drawable.cote_divoire;
        } else if (countryKey.equals("croatia")) {
            return R.drawable.croatia;
        } else if (countryKey.equals("czech_republic")) {
            return R.drawable.czech_republic;
        } else if (countryKey.equals("denmark")) {
            return R.drawable.denmark;
        } else if (countryKey.equals("ecuador")) {
            return R.drawable.ecuador;
        } else if (countryKey.equals("el_salvador")) {
            return R.drawable.el_salvador;
        } else if (countryKey.equals("england")) {
            return R.drawable.england;
        } else if (countryKey.equals("estonia")) {
            return R.drawable.estonia;
        } else if (countryKey.equals("faroe_islands")) {
            return R.drawable.faroe_islands;
        } else if (countryKey.equals("finland")) {
            return R.drawable.finland;
        } else if (countryKey.equals("france")) {
            return R.drawable.france;
        } else if (countryKey.equals("georgia")) {
            return R.drawable.georgia;
        } else if (countryKey.equals("germany")) {
            return R.drawable.germany;
        } else if (countryKey.equals("ghana")) {
            return R.drawable.ghana;
        } else if (countryKey.equals("greece")) {
            return R.drawable.greece;
        } else if (countryKey.equals("guatemala")) {
            return R.drawable.guatemala;
        } else if (countryKey.equals("honduras")) {
            return R.drawable.honduras;
        } else if (countryKey.equals("hong_kong")) {
            return R.drawable.hong_kong;
        } else if (countryKey.equals("iceland")) {
            return R.drawable.iceland;
        } else if (countryKey.equals("indonesia")) {
            return R.drawable.indonesia;
        } else if (countryKey.equals("israel")) {
            return R.drawable.israel;
        } else if (countryKey.equals("italy")) {
            return R.drawable.italy;
        } else if (countryKey.equals("japan")) {
            return R.drawable.japan;
        } else if (countryKey.equals("jordan")) {
            return R.drawable.jordan;
        } else if (countryKey.equals("kenya")) {
            return R.drawable.kenya;
        } else if (countryKey.equals("kuwait")) {
            return R.drawable.kuwait;
        } else if (countryKey.equals("kyrgyzstan")) {
            return R.drawable.kyrgyzstan;
        } else if (countryKey.equals("latvia")) {
            return R.drawable.latvia;
        } else if (countryKey.equals("lithuania")) {
            return R.drawable.lithuania;
        } else if (countryKey.equals("macedonia")) {
            return R.drawable.macedonia;
        } else if (countryKey.equals("malaysia")) {
            return R.drawable.malaysia;
        } else if (countryKey.equals("malta")) {
            return R.drawable.malta;
        } else if (countryKey.equals("mexico")) {
            return R.drawable.mexico;
        } else if (countryKey.equals("moldova")) {
            return R.drawable.moldova;
        } else if (countryKey.equals("montenegro")) {
            return R.drawable.montenegro;
        } else if (countryKey.equals("morocco")) {
            return R.drawable.morocco;
        } else if (countryKey.equals("netherlands")) {
            return R.drawable.netherlands;
        } else if (countryKey.equals("nigeria")) {
            return R.drawable.nigeria;
        } else if (countryKey.equals("northern_ireland")) {
            return R.drawable.northern_ireland;
        } else if (countryKey.equals("norway")) {
            return R.drawable.norway;
        } else if (countryKey.equals("oman")) {
            return R.drawable.oman;
        } else if (countryKey.equals("panama")) {
            return R.drawable.panama;
        } else if (countryKey.equals("paraguay")) {
            return R.drawable.paraguay;
        } else if (countryKey.equals("peru")) {
            return R.drawable.peru;
        } else if (countryKey.equals("philippines")) {
            return R.drawable.philippines;
        } else if (countryKey.equals("poland")) {
            return R.drawable.poland;
        } else if (countryKey.equals("portugal")) {
            return R.drawable.portugal;
        } else if (countryKey.equals("qatar")) {
            return R.drawable.qatar;
        } else if (countryKey.equals("rep_of_ireland")) {
            return R.drawable.rep_of_ireland;
        } else if (countryKey.equals("romania")) {
            return R.drawable.romania;
        } else if (countryKey.equals("russia")) {
            return R.drawable.russia;
        } else if (countryKey.equals("saudi_arabia")) {
            return R.drawable.saudi_arabia;
        } else if (countryKey.equals("scotland")) {
            return R.drawable.scotland;
        } else if (countryKey.equals("serbia")) {
            return R.drawable.serbia;
        } else if (countryKey.equals("singapore")) {
            return R.drawable.singapore;
        } else if (countryKey.equals("slovakia")) {
            return R.drawable.slovakia;
        } else if (countryKey.equals("slovenia")) {
            return R.drawable.slovenia;
        } else if (countryKey.equals("south_africa")) {
            return R.drawable.south_africa;
        } else if (countryKey.equals("south_korea")) {
            return R.drawable.south_korea;
        } else if (countryKey.equals("spain")) {
            return R.drawable.spain;
        } else if (countryKey.equals("sweden")) {
            return R.drawable.sweden;
        } else if (countryKey.equals("switzerland")) {
            return R.drawable.switzerland;
        } else if (countryKey.equals("thailand")) {
            return R.drawable.thailand;
        } else if (countryKey.equals("tunisia")) {
            return R.drawable.tunisia;
        } else if (countryKey.equals("turkey")) {
            return R.drawable.turkey;
        } else if (countryKey.equals("ukraine")) {
            return R.drawable.ukraine;
        } else if (countryKey.equals("usa")) {
            return R.drawable.usa;
        } else if (countryKey.equals("venezuela")) {
            return R.drawable.venezuela;
        } else if (countryKey.equals("vietnam")) {
            return R.drawable.vietnam;
        } else if (countryKey.equals("wales")) {
            return R.drawable.wales;
        } else if (countryKey.equals("uruguay")) {
            return R.drawable.uruguay;
        } else if (countryKey.equals("cyprus")) {
            return R.drawable.cyprus;
        } else if (countryKey.equals("uae")) {
            return R.drawable.uae;
        } else if (countryKey.equals("pakistan")) {
            return R.drawable.pakistan;
        } else if (countryKey.equals("new_zealand")) {
            return R.drawable.new_zealand;
        } else if (countryKey.equals("jamaica")) {
            return R.drawable.jamaica;
        } else if (countryKey.equals("uzbekistan")) {
            return R.drawable.uzbekistan;
        } else if (countryKey.equals("syria")) {
            return R.drawable.syria;
        } else if (countryKey.equals("uganda")) {
            return R.drawable.uganda;
        } else if (countryKey.equals("india")) {
            return R.drawable.india;
        } else if (countryKey.equals("afghanistan")) {
            return R.drawable.afghanistan;
        } else if (countryKey.equals("aland_islands")) {
            return R.drawable.aland_islands;
        } else if (countryKey.equals("american_samoa")) {
            return R.drawable.american_samoa;
        } else if (countryKey.equals("andorra")) {
            return R.drawable.andorra;
        } else if (countryKey.equals("anguilla")) {
            return R.drawable.anguilla;
        } else if (countryKey.equals("antarctica")) {
            return R.drawable.antarctica;
        } else if (countryKey.equals("antigua_and_barbuda")) {
            return R.drawable.antigua_and_barbuda;
        } else if (countryKey.equals("aruba")) {
            return R.drawable.aruba;
        } else if (countryKey.equals("bahamas")) {
            return R.drawable.bahamas;
        } else if (countryKey.equals("bangladesh")) {
            return R.drawable.bangladesh;
        } else if (countryKey.equals("barbados")) {
            return R.drawable.barbados;
        } else if (countryKey.equals("belize")) {
            return R.drawable.belize;
        } else if (countryKey.equals("benin")) {
            return R.drawable.benin;
        } else if (countryKey.equals("bermuda")) {
            return R.drawable.bermuda;
        } else if (countryKey.equals("bhutan")) {
            return R.drawable.bhutan;
        } else if (countryKey.equals("botswana")) {
            return R.drawable.botswana;
        } else if (countryKey.equals("bouvet_island")) {
            return R.drawable.bouvet_island;
        } else if (countryKey.equals("british_indian_ocean_territory")) {
            return R.drawable.british_indian_ocean_territory;
        } else if (countryKey.equals("brunei_darussalam")) {
            return R.drawable.brunei_darussalam;
        } else if (countryKey.equals("burkina_faso")) {
            return R.drawable.burkina_faso;
        } else if (countryKey.equals("burundi")) {
            return R.drawable.burundi;
        } else if (countryKey.equals("cambodia")) {
            return R.drawable.cambodia;
        } else if (countryKey.equals("cape_verde")) {
            return R.drawable.cape_verde;
        } else if (countryKey.equals("cayman_islands")) {
            return R.drawable.cayman_islands;
        } else if (countryKey.equals("central_african_republic")) {
            return R.drawable.central_african_republic;
        } else if (countryKey.equals("chad")) {
            return R.drawable.chad;
        } else if (countryKey.equals("christmas_island")) {
            return R.drawable.christmas_island;
        } else if (countryKey.equals("cocos_keeling_islands")) {
            return R.drawable.cocos_keeling_islands;
        } else if (countryKey.equals("comoros")) {
            return R.drawable.comoros;
        } else if (countryKey.equals("congo_the_democratic_republic_of_the")) {
            return R.drawable.congo_the_democratic_republic_of_the;
        } else if (countryKey.equals("cook_islands")) {
            return R.drawable.cook_islands;
        } else if (countryKey.equals("cuba")) {
            return R.drawable.cuba;
        } else if (countryKey.equals("curacao")) {
            return R.drawable.curacao;
        } else if (countryKey.equals("djibouti")) {
            return R.drawable.djibouti;
        } else if (countryKey.equals("dominica")) {
            return R.drawable.dominica;
        } else if (countryKey.equals("dominican_republic")) {
            return R.drawable.dominican_republic;
        } else if (countryKey.equals("ecuador")) {
            return R.drawable.ecuador;
        } else if (countryKey.equals("egypt")) {
            return R.drawable.egypt;
        } else if (countryKey.equals("equatorial_guinea")) {
            return R.drawable.equatorial_guinea;
        } else if (countryKey.equals("eritrea")) {
            return R.drawable.eritrea;
        } else if (countryKey.equals("ethiopia")) {
            return R.drawable.ethiopia;
        } else if (countryKey.equals("falkland_islands_malvinas")) {
            return R.drawable.falkland_islands_malvinas;
        } else if (countryKey.equals("fiji")) {
            return R.drawable.fiji;
        } else if (countryKey.equals("french_guiana")) {
            return R.drawable.french_guiana;
        } else if (countryKey.equals("french_polynesia")) {
            return R.drawable.french_polynesia;
        } else if (countryKey.equals("french_southern_territories")) {
            return R.drawable.french_southern_territories;
        } else if (countryKey.equals("gabon")) {
            return R.drawable.gabon;
        } else if (countryKey.equals("gambia")) {
            return R.drawable.gambia;
        } else if (countryKey.equals("gibraltar")) {
            return R.drawable.gibraltar;
        } else if (countryKey.equals("greenland")) {
            return R.drawable.greenland;
        } else if (countryKey.equals("grenada")) {
            return R.drawable.grenada;
        } else if (countryKey.equals("guadeloupe")) {
            return R.drawable.guadeloupe;
        } else if (countryKey.equals("guam")) {
            return R.drawable.guam;
        } else if (countryKey.equals("guernsey")) {
            return R.drawable.guernsey;
        } else if (countryKey.equals("guinea")) {
            return R.drawable.guinea;
        } else if (countryKey.equals("guinea_bissau")) {
            return R.drawable.guinea_bissau;
        } else if (countryKey.equals("guyana")) {
            return R.drawable.guyana;
        } else if (countryKey.equals("haiti")) {
            return R.drawable.haiti;
        } else if (countryKey.equals("heard_island_and_mcdonald_islands")) {
            return R.drawable.heard_island_and_mcdonald_islands;
        } else if (countryKey.equals("holy_see_vatican_city_state")) {
            return R.drawable.holy_see_vatican_city_state;
        } else if (countryKey.equals("hungary")) {
            return R.drawable.hungary;
        } else if (countryKey.equals("iran")) {
            return R.drawable.iran;
        } else if (countryKey.equals("iraq")) {
            return R.drawable.iraq;
        } else if (countryKey.equals("isle_of_man")) {
            return R.drawable.isle_of_man;
        } else if (countryKey.equals("jersey")) {
            return R.drawable.jersey;
        } else if (countryKey.equals("kazakhstan")) {
            return R.drawable.kazakhstan;
        } else if (countryKey.equals("kiribati")) {
            return R.drawable.kiribati;
        } else if (countryKey.equals("korea_democratic_people_republic_of")) {
            return R.drawable.korea_democratic_people_republic_of;
        } else if (countryKey.equals("lao_people_democratic_republic")) {
            return R.drawable.lao_people_democratic_republic;
        } else if (countryKey.equals("lebanon")) {
            return R.drawable.lebanon;
        } else if (countryKey.equals("lesotho")) {
            return R.drawable.lesotho;
        } else if (countryKey.equals("liberia")) {
            return R.drawable.liberia;
        } else if (countryKey.equals("libyan_arab_jamahiriya")) {
            return R.drawable.libyan_arab_jamahiriya;
        } else if (countryKey.equals("liechtenstein")) {
            return R.drawable.liechtenstein;
        } else if (countryKey.equals("luxembourg")) {
            return R.drawable.luxembourg;
        } else if (countryKey.equals("macao")) {
            return R.drawable.macao;
        } else if (countryKey.equals("madagascar")) {
            return R.drawable.madagascar;
        } else if (countryKey.equals("malawi")) {
            return R.drawable.malawi;
        } else if (countryKey.equals("maldives")) {
            return R.drawable.maldives;
        } else if (countryKey.equals("mali")) {
            return R.drawable.mali;
        } else if (countryKey.equals("marshall_islands")) {
            return R.drawable.marshall_islands;
        } else if (countryKey.equals("martinique")) {
            return R.drawable.martinique;
        } else if (countryKey.equals("mauritania")) {
            return R.drawable.mauritania;
        } else if (countryKey.equals("mauritius")) {
            return R.drawable.mauritius;
        } else if (countryKey.equals("mayotte")) {
            return R.drawable.mayotte;
        } else if (countryKey.equals("micronesia_federated_states_of")) {
            return R.drawable.micronesia_federated_states_of;
        } else if (countryKey.equals("monaco")) {
            return R.drawable.monaco;
        } else if (countryKey.equals("mongolia")) {
            return R.drawable.mongolia;
        } else if (countryKey.equals("montserrat")) {
            return R.drawable.montserrat;
        } else if (countryKey.equals("mozambique")) {
            return R.drawable.mozambique;
        } else if (countryKey.equals("myanmar")) {
            return R.drawable.myanmar;
        } else if (countryKey.equals("namibia")) {
            return R.drawable.namibia;
        } else if (countryKey.equals("nauru")) {
            return R.drawable.nauru;
        } else if (countryKey.equals("nepal")) {
            return R.drawable.nepal;
        } else if (countryKey.equals("new_caledonia")) {
            return R.drawable.new_caledonia;
        } else if (countryKey.equals("nicaragua")) {
            return R.drawable.nicaragua;
        } else if (countryKey.equals("niger")) {
            return R.drawable.niger;
        } else if (countryKey.equals("niue")) {
            return R.drawable.niue;
        } else if (countryKey.equals("norfolk_island")) {
            return R.drawable.norfolk_island;
        } else if (countryKey.equals("northern_mariana_islands")) {
            return R.drawable.northern_mariana_islands;
        } else if (countryKey.equals("palau")) {
            return R.drawable.palau;
        } else if (countryKey.equals("palestinian_territory_occupied")) {
            return R.drawable.palestinian_territory_occupied;
        } else if (countryKey.equals("papua_new_guinea")) {
            return R.drawable.papua_new_guinea;
        } else if (countryKey.equals("pitcairn")) {
            return R.drawable.pitcairn;
        } else if (countryKey.equals("puerto_rico")) {
            return R.drawable.puerto_rico;
        } else if (countryKey.equals("reunion")) {
            return R.drawable.reunion;
        } else if (countryKey.equals("rwanda")) {
            return R.drawable.rwanda;
        } else if (countryKey.equals("saint_barthelemy")) {
            return R.drawable.saint_barthelemy;
        } else if (countryKey.equals("saint_helena_ascension_and_tristan_da_cunha")) {
            return R.drawable.saint_helena_ascension_and_tristan_da_cunha;
        } else if (countryKey.equals("saint_kitts_and_nevis")) {
            return R.drawable.saint_kitts_and_nevis;
        } else if (countryKey.equals("saint_lucia")) {
            return R.drawable.saint_lucia;
        } else if (countryKey.equals("saint_martin_french_part")) {
            return R.drawable.saint_martin_french_part;
        } else if (countryKey.equals("saint_pierre_and_miquelon")) {
            return R.drawable.saint_pierre_and_miquelon;
        } else if (countryKey.equals("saint_vincent_and_the_grenadines")) {
            return R.drawable.saint_vincent_and_the_grenadines;
        } else if (countryKey.equals("samoa")) {
            return R.drawable.samoa;
        } else if (countryKey.equals("san_marino")) {
            return R.drawable.san_marino;
        } else if (countryKey.equals("sao_tome_and_principe")) {
            return R.drawable.sao_tome_and_principe;
        } else if (countryKey.equals("senegal")) {
            return R.drawable.senegal;
        } else if (countryKey.equals("seychelles")) {
            return R.drawable.seychelles;
        } else if (countryKey.equals("sierra_leone")) {
            return R.drawable.sierra_leone;
        } else if (countryKey.equals("sint_maarten_dutch_part")) {
            return R.drawable.sint_maarten_dutch_part;
        } else if (countryKey.equals("solomon_islands")) {
            return R.drawable.solomon_islands;
        } else if (countryKey.equals("somalia")) {
            return R.drawable.somalia;
        } else if (countryKey.equals("south_georgia_and_the_south_sandwich_islands")) {
            return R.drawable.south_georgia_and_the_south_sandwich_islands;
        } else if (countryKey.equals("south_sudan")) {
            return R.drawable.south_sudan;
        } else if (countryKey.equals("sri_lanka")) {
            return R.drawable.sri_lanka;
        } else if (countryKey.equals("sudan")) {
            return R.drawable.sudan;
        } else if (countryKey.equals("suriname")) {
            return R.drawable.suriname;
        } else if (countryKey.equals("svalbard_and_jan_mayen")) {
            return R.drawable.svalbard_and_jan_mayen;
        } else if (countryKey.equals("swaziland")) {
            return R.drawable.swaziland;
        } else if (countryKey.equals("syrian_arab_republic")) {
            return R.drawable.syrian_arab_republic;
        } else if (countryKey.equals("taiwan_province_of_china")) {
            return R.drawable.taiwan_province_of_china;
        } else if (countryKey.equals("tajikistan")) {
            return R.drawable.tajikistan;
        } else if (countryKey.equals("tanzania_united_republic_of")) {
            return R.drawable.tanzania_united_republic_of;
        } else if (countryKey.equals("timor_leste")) {
            return R.drawable.timor_leste;
        } else if (countryKey.equals("togo")) {
            return R.drawable.togo;
        } else if (countryKey.equals("tokelau")) {
            return R.drawable.tokelau;
        } else if (countryKey.equals("tonga")) {
            return R.drawable.tonga;
        } else if (countryKey.equals("trinidad_and_tobago")) {
            return R.drawable.trinidad_and_tobago;
        } else if (countryKey.equals("turkmenistan")) {
            return R.drawable.turkmenistan;
        } else if (countryKey.equals("turks_and_caicos_islands")) {
            return R.drawable.turks_and_caicos_islands;
        } else if (countryKey.equals("tuvalu")) {
            return R.drawable.tuvalu;
        } else if (countryKey.equals("united_arab_emirates")) {
            return R.drawable.united_arab_emirates;
        } else if (countryKey.equals("united_kingdom")) {
            return R.drawable.united_kingdom;
        } else if (countryKey.equals("united_states_minor_outlying_islands")) {
            return R.drawable.united_states_minor_outlying_islands;
        } else if (countryKey.equals("vanuatu")) {
            return R.drawable.vanuatu;
        } else if (countryKey.equals("virgin_islands_british")) {
            return R.drawable.virgin_islands_british;
        } else if (countryKey.equals("virgin_islands_u_s")) {
            return R.drawable.virgin_islands_u_s;
        } else if (countryKey.equals("wallis_and_futuna")) {
            return R.drawable.wallis_and_futuna;
        } else if (countryKey.equals("western_sahara")) {
            return R.drawable.western_sahara;
        } else if (countryKey.equals("yemen")) {
            return R.drawable.yemen;
        } else if (countryKey.equals("zambia")) {
            return R.drawable.zambia;
        } else if (countryKey.equals("zimbabwe")) {
            return R.drawable.zimbabwe;
        }

        // 0 is not a valid Android resource ID, so it serves as the not-found result for empty,
        // unmatched or still-punctuated names; callers must check for 0 before using the value as
        // a drawable.
        return 0;
    }


}
