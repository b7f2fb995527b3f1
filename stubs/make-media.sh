#!/usr/bin/env bash
# Makes the test media and the catalogue that stubs/serve.py serves, into the data folder $1.
# Everything is drawn by ffmpeg (Debian package) from its test sources; nothing is downloaded.
#   stubs/make-media.sh DATA [MEDIA_BASE]
# MEDIA_BASE (default http://127.0.0.1:8780) is the static server's address written into the
# M3U playlist and the XMLTV guide; give the same port to serve.py --media-port.
# Run it again to move the guide's programmes back around "now".
set -euo pipefail

DATA=${1:?usage: make-media.sh DATA [MEDIA_BASE]}
BASE=${2:-http://127.0.0.1:8780}
BASE=${BASE%/}
command -v ffmpeg >/dev/null || apt-get install -y ffmpeg
mkdir -p "$DATA"/{media,hls,live/a,live/b,posters,release}
cd "$DATA"
ff() { ffmpeg -hide_banner -loglevel error -y "$@"; }
probe() { ffprobe -v error -show_entries format=duration -of csv=p=0 "$1" | cut -d. -f1; }
X264=(-c:v libx264 -preset veryfast -pix_fmt yuv420p -c:a aac -b:a 64k)

# Posters (2:3) and channel logos (1:1): a solid colour with a box and a smaller box on it.
shape() { # file size colour box-colour
  local w=${2%x*} h=${2#*x}
  ff -f lavfi -i "color=c=$3:s=$2" -frames:v 1 \
    -vf "drawbox=x=$((w/6)):y=$((h/4)):w=$((w*2/3)):h=$((h/2)):color=$4:t=fill,drawbox=x=$((w/3)):y=$((h*3/8)):w=$((w/3)):h=$((h/4)):color=white:t=fill" "$1"
}
shape posters/movie-201.png 300x450 navy orange
shape posters/movie-202.png 300x450 darkgreen yellow
shape posters/movie-203.png 300x450 maroon cyan
shape posters/series-301.png 300x450 indigo pink
shape posters/series-302.png 300x450 teal gold
shape posters/logo-101.png 200x200 black red
shape posters/logo-102.png 200x200 white blue
shape posters/logo-103.png 200x200 gray lime

# Movie 201: MKV, 60 s, two chapters, an English subtitle track.
cat > media/chapters.txt <<'EOF'
;FFMETADATA1
title=Test Pattern Movie
[CHAPTER]
TIMEBASE=1/1000
START=0
END=30000
title=Opening
[CHAPTER]
TIMEBASE=1/1000
START=30000
END=60000
title=Finale
EOF
: > media/movie-201.srt
for i in $(seq 0 9); do
  printf '%d\n00:00:%02d,000 --> 00:00:%02d,500\nTest line %d\n\n' $((i+1)) $((i*6)) $((i*6+4)) $((i+1)) >> media/movie-201.srt
done
ff -f lavfi -i testsrc2=s=640x360:r=25:d=60 -f lavfi -i sine=f=440:d=60 -i media/movie-201.srt -i media/chapters.txt \
  -map 0 -map 1 -map 2 -map_metadata 3 -map_chapters 3 "${X264[@]}" -c:s srt -metadata:s:s:0 language=eng media/movie-201.mkv
rm media/chapters.txt media/movie-201.srt

# Movie 202: MP4, 40 s.
ff -f lavfi -i smptehdbars=s=640x360:r=25:d=40 -f lavfi -i sine=f=660:d=40 "${X264[@]}" -movflags +faststart media/movie-202.mp4

# Movie 203: HLS VOD with two variants (640x360 and 320x180), master + media playlists.
ff -f lavfi -i testsrc=s=640x360:r=25:d=30 -f lavfi -i sine=f=550:d=30 \
  -filter_complex '[0:v]split=2[a][b];[b]scale=320:180[c]' -map '[a]' -map '[c]' -map 1:a -map 1:a \
  -c:v libx264 -preset veryfast -pix_fmt yuv420p -g 50 -b:v:0 800k -b:v:1 250k -c:a aac -b:a 64k \
  -f hls -hls_time 4 -hls_playlist_type vod -hls_segment_filename 'hls/v%v-%03d.ts' \
  -master_pl_name master.m3u8 -var_stream_map 'v:0,a:0 v:1,a:1' 'hls/v%v.m3u8'

# Episodes: series 301 with S1E1, S1E2, S2E1; series 302 with S1E1. 15 s each.
for ep in 401:mandelbrot 402:rgbtestsrc 403:testsrc2 404:yuvtestsrc; do
  ff -f lavfi -i "${ep#*:}=s=480x270:r=25" -f lavfi -i sine=f=330 -t 15 "${X264[@]}" -movflags +faststart "media/episode-${ep%%:*}.mp4"
done

# Live sources a and b: a 30 s MPEG-TS loop each, and the same cut into 5 s HLS segments.
for src in a:testsrc2 b:smptebars; do
  n=${src%%:*}
  ff -f lavfi -i "${src#*:}=s=480x270:r=25:d=30" -f lavfi -i sine=f=500:d=30 "${X264[@]}" -g 25 \
    -force_key_frames 'expr:gte(t,n_forced*5)' -f mpegts "live/$n.ts"
  ff -i "live/$n.ts" -c copy -f hls -hls_time 5 -hls_playlist_type vod -hls_segment_filename "live/$n/seg%03d.ts" "live/$n/index.m3u8"
done

# The catalogue every API reads. File paths are relative to DATA.
M201=$(probe media/movie-201.mkv); M202=$(probe media/movie-202.mp4)
NOW=$(date +%s)
cat > catalogue.json <<EOF
{
  "created": $NOW,
  "logins": {
    "xtream": {"username": "elre", "password": "dex-pass"},
    "plex": {"token": "plex-standin-token"},
    "mediabrowser": {"username": "viewer", "password": "viewer-pass", "user_id": "5f0c1e2d3b4a49e8a7c6b5d4e3f2a1b0"},
    "trakt": {"client_id": "trakt-standin-id", "client_secret": "trakt-standin-secret"},
    "opensubtitles": {"api_key": "os-standin-key", "username": "subuser", "password": "sub-pass"}
  },
  "categories": {
    "live": [{"id": "1", "name": "News"}, {"id": "2", "name": "Sports"}],
    "movie": [{"id": "11", "name": "Action"}, {"id": "12", "name": "Documentary"}],
    "series": [{"id": "21", "name": "Drama"}]
  },
  "channels": [
    {"id": 101, "num": 1, "name": "Stand-in One", "epg_id": "one.standin", "category": "1", "logo": "posters/logo-101.png", "live": "a"},
    {"id": 102, "num": 2, "name": "Stand-in Two", "epg_id": "two.standin", "category": "2", "logo": "posters/logo-102.png", "live": "b"},
    {"id": 103, "num": 3, "name": "Stand-in HLS", "epg_id": "three.standin", "category": "1", "logo": "posters/logo-103.png", "live": "a", "hls": true}
  ],
  "movies": [
    {"id": 201, "name": "Test Pattern Movie", "year": 2024, "category": "11", "genre": "Action", "rating": 7.4,
     "plot": "Bars, a tone and two chapters.", "poster": "posters/movie-201.png", "file": "media/movie-201.mkv", "ext": "mkv",
     "duration": $M201, "imdb": "tt9000201", "tmdb": 900201},
    {"id": 202, "name": "Colour Bars", "year": 2023, "category": "12", "genre": "Documentary", "rating": 6.1,
     "plot": "High-definition bars.", "poster": "posters/movie-202.png", "file": "media/movie-202.mp4", "ext": "mp4",
     "duration": $M202, "imdb": "tt9000202", "tmdb": 900202},
    {"id": 203, "name": "Adaptive Pattern", "year": 2025, "category": "11", "genre": "Action", "rating": 8.0,
     "plot": "Two HLS variants to pick from.", "poster": "posters/movie-203.png", "file": "hls/master.m3u8", "ext": "m3u8",
     "duration": 30, "imdb": "tt9000203", "tmdb": 900203}
  ],
  "series": [
    {"id": 301, "name": "Fractal Tales", "year": 2022, "category": "21", "genre": "Drama", "rating": 7.9,
     "plot": "Shapes in two seasons.", "poster": "posters/series-301.png", "imdb": "tt9000301", "tmdb": 900301,
     "episodes": [
       {"id": 401, "season": 1, "episode": 1, "title": "Mandelbrot", "plot": "The set.", "file": "media/episode-401.mp4", "ext": "mp4", "duration": 15},
       {"id": 402, "season": 1, "episode": 2, "title": "RGB", "plot": "Three colours.", "file": "media/episode-402.mp4", "ext": "mp4", "duration": 15},
       {"id": 403, "season": 2, "episode": 1, "title": "Pattern", "plot": "A new season.", "file": "media/episode-403.mp4", "ext": "mp4", "duration": 15}
     ]},
    {"id": 302, "name": "Signal Hour", "year": 2021, "category": "21", "genre": "Drama", "rating": 6.8,
     "plot": "One episode only.", "poster": "posters/series-302.png", "imdb": "tt9000302", "tmdb": 900302,
     "episodes": [
       {"id": 404, "season": 1, "episode": 1, "title": "YUV", "plot": "Chroma.", "file": "media/episode-404.mp4", "ext": "mp4", "duration": 15}
     ]}
  ]
}
EOF

# XMLTV guide: half-hour programmes from 2 h before to 24 h after now, in Berlin time (+0100/+0200).
t0=$(( NOW / 1800 * 1800 - 7200 ))
xt() { TZ=Europe/Berlin date -d "@$1" '+%Y%m%d%H%M%S %z'; }
{
  echo '<?xml version="1.0" encoding="UTF-8"?>'
  echo '<tv generator-info-name="elredex-stubs">'
  for c in 101:one:"Stand-in One" 102:two:"Stand-in Two" 103:three:"Stand-in HLS"; do
    IFS=: read -r id key name <<<"$c"
    echo "  <channel id=\"$key.standin\"><display-name>$name</display-name><icon src=\"$BASE/posters/logo-$id.png\"/></channel>"
  done
  for key in one two three; do
    for i in $(seq 0 51); do
      s=$(( t0 + i * 1800 ))
      case $(( i % 3 )) in 0) title="Morning News" cat=News;; 1) title="Football: Test FC vs Pattern United" cat=Sports;; *) title="Bars and Tone" cat=Documentary;; esac
      echo "  <programme start=\"$(xt $s)\" stop=\"$(xt $((s + 1800)))\" channel=\"$key.standin\"><title>$title</title><sub-title>Part $((i + 1))</sub-title><desc>Slot $((i + 1)) on $key.</desc><category>$cat</category></programme>"
    done
  done
  echo '</tv>'
} > guide.xml
gzip -kf guide.xml

# M3U playlist: the live channels, the movies and the episodes, all on the static server.
{
  echo "#EXTM3U url-tvg=\"$BASE/guide.xml.gz\""
  echo "#EXTINF:-1 tvg-id=\"one.standin\" tvg-chno=\"1\" tvg-logo=\"$BASE/posters/logo-101.png\" group-title=\"News\",Stand-in One"
  echo "$BASE/live/a.ts"
  echo "#EXTINF:-1 tvg-id=\"two.standin\" tvg-chno=\"2\" tvg-logo=\"$BASE/posters/logo-102.png\" group-title=\"Sports\",Stand-in Two"
  echo "$BASE/live/b.ts"
  echo "#EXTINF:-1 tvg-id=\"three.standin\" tvg-chno=\"3\" tvg-logo=\"$BASE/posters/logo-103.png\" group-title=\"News\",Stand-in HLS"
  echo "$BASE/live/a.m3u8"
  echo "#EXTINF:-1 tvg-logo=\"$BASE/posters/movie-201.png\" group-title=\"Action\",Test Pattern Movie (2024)"
  echo "$BASE/media/movie-201.mkv"
  echo "#EXTINF:-1 tvg-logo=\"$BASE/posters/movie-202.png\" group-title=\"Documentary\",Colour Bars (2023)"
  echo "$BASE/media/movie-202.mp4"
  for e in 401:S01E01 402:S01E02 403:S02E01; do
    echo "#EXTINF:-1 tvg-logo=\"$BASE/posters/series-301.png\" group-title=\"Drama\",Fractal Tales ${e#*:}"
    echo "$BASE/media/episode-${e%%:*}.mp4"
  done
} > playlist.m3u

[ -e release/notes.md ] || echo "Stand-in release. Put packages (e.g. ElreDex-linux-amd64.deb) into this folder." > release/notes.md
echo "made $(du -sh . | cut -f1) in $PWD"
