/*
 * Holds a fixed catalogue of sixteen radio stations built in code, so the app has stations to
 * offer without loading anything. Each entry is a complete RadioStation with a stream URL, country
 * name and code, language, comma-separated tags, a bitrate number and a codec label. The entries
 * are grouped by country: six Romanian, two United Kingdom, three United States, three German, one
 * French and one Spanish. No method is needed, because callers read the list directly.
 */
package cysara.pirateradio.data.repository

import cysara.pirateradio.data.model.RadioStation

/**
 * A Kotlin object is a single instance that the JVM builds on first access, so the list below is
 * created once and every caller shares that same List.
 */
object CuratedStations {
    /**
     * listOf returns a read-only List, so callers cannot add or remove entries through this
     * reference. Every id starts with "curated_" followed by a country segment, and all sixteen
     * ids are distinct. That matters because FavoritesRepository matches on id alone, so two
     * entries sharing an id would be pinned and unpinned together. The Spanish entry uses "global"
     * instead of a country segment, and the UK ids say "uk" while countryCode is "GB". favicon and
     * isPinnedFavorite are not passed, so they take RadioStation's own defaults.
     */
    val STATIONS = listOf(
        RadioStation(
            id = "curated_ro_rockfm",
            name = "Rock FM",
            streamUrl = "https://live.rockfm.ro/rockfm.aacp",
            country = "Romania",
            countryCode = "RO",
            language = "Romanian",
            tags = "rock,classic rock,metal",
            bitrate = 64,
            codec = "AAC"
        ),
        RadioStation(
            id = "curated_ro_magicfm",
            name = "Magic FM",
            streamUrl = "https://live.magicfm.ro/magicfm.aacp",
            country = "Romania",
            countryCode = "RO",
            language = "Romanian",
            tags = "pop,80s,90s,adult contemporary",
            bitrate = 64,
            codec = "AAC"
        ),
        RadioStation(
            id = "curated_ro_kissfm",
            name = "Kiss FM",
            streamUrl = "https://live.kissfm.ro/kissfm.aacp",
            country = "Romania",
            countryCode = "RO",
            language = "Romanian",
            tags = "pop,dance,top40",
            bitrate = 64,
            codec = "AAC"
        ),
        RadioStation(
            id = "curated_ro_romaniacultural",
            name = "Radio România Cultural",
            streamUrl = "https://stream4.srr.ro/rrc",
            country = "Romania",
            countryCode = "RO",
            language = "Romanian",
            tags = "culture,classical,jazz,theatre",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_ro_romaniaactualitati",
            name = "Radio România Actualități",
            streamUrl = "https://stream4.srr.ro/rra",
            country = "Romania",
            countryCode = "RO",
            language = "Romanian",
            tags = "news,talk,public service",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_ro_radioguerilla",
            name = "Radio Guerrilla",
            streamUrl = "https://stream.eliberadio.ro:8443/guerrilla.aac",
            country = "Romania",
            countryCode = "RO",
            language = "Romanian",
            tags = "alternative,indie,talk",
            bitrate = 96,
            codec = "AAC"
        ),
        RadioStation(
            id = "curated_uk_bbcworld",
            name = "BBC World Service",
            streamUrl = "https://stream.live.vc.bbcmedia.co.uk/bbc_world_service",
            country = "United Kingdom",
            countryCode = "GB",
            language = "English",
            tags = "news,talk,world",
            bitrate = 96,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_uk_classicfm",
            name = "Classic FM UK",
            streamUrl = "https://media-the.musicradio.com/ClassicFMMP3",
            country = "United Kingdom",
            countryCode = "GB",
            language = "English",
            tags = "classical,orchestra,ambient",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_us_somafm_groovesalad",
            name = "SomaFM: Groove Salad",
            streamUrl = "https://ice6.somafm.com/groovesalad-128-mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            tags = "ambient,chillout,downtempo,electronic",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_us_somafm_defcon",
            name = "SomaFM: DEF CON Radio",
            streamUrl = "https://ice1.somafm.com/defcon-128-mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            tags = "electronic,hacker,synthwave,cyberpunk",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_us_kexp",
            name = "KEXP 90.3 FM Seattle",
            streamUrl = "https://kexp.streamguys1.com/kexp160.mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            tags = "indie,alternative,eclectic,live",
            bitrate = 160,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_de_deutschlandfunk",
            name = "Deutschlandfunk",
            streamUrl = "https://st01.sslstream.dlf.de/dlf/01/128/mp3/stream.mp3",
            country = "Germany",
            countryCode = "DE",
            language = "German",
            tags = "news,culture,talk",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_de_sunshine_live",
            name = "Sunshine Live Techno",
            streamUrl = "https://sunshinelive.hoerradar.de/sunshinelive-techno-mp3-hq",
            country = "Germany",
            countryCode = "DE",
            language = "German",
            tags = "techno,electronic,dance",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_de_rock_antenne",
            name = "ROCK ANTENNE Heavy Metal",
            streamUrl = "https://stream.rockantenne.de/heavy-metal/stream/mp3",
            country = "Germany",
            countryCode = "DE",
            language = "German",
            tags = "heavy metal,rock,metal",
            bitrate = 128,
            codec = "MP3"
        ),
        RadioStation(
            id = "curated_fr_fip",
            name = "FIP Radio Paris",
            streamUrl = "https://stream.radiofrance.fr/fip/fip_hifi.m3u8",
            country = "France",
            countryCode = "FR",
            language = "French",
            tags = "jazz,eclectic,world,funk",
            bitrate = 192,
            codec = "HLS"
        ),
        RadioStation(
            id = "curated_global_ibiza_global",
            name = "Ibiza Global Radio",
            streamUrl = "https://listenssl.ibizaglobalradio.com:8024/ibizaglobalradio.mp3",
            country = "Spain",
            countryCode = "ES",
            language = "Spanish",
            tags = "house,dance,electronic,beach",
            bitrate = 128,
            codec = "MP3"
        )
    )
}
