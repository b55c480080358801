#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in news server (stubs/server) on port 8087 and runs the
# MIDlet in MicroEmulator's window; the records are kept in ~/.microemulator between runs.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/runtime.cp -Dmdep.includeScope=runtime
# The phone's photo folder (file:///c:/image/ in MicroEmulator's file system) gets the sample pictures.
mkdir -p "$HOME/.microemulator/filesystem/c:/image"
cp stubs/photos/*.png "$HOME/.microemulator/filesystem/c:/image/"
java stubs/server/StandInServer.java 8087 stubs/content target/stand-in.log &
SERVER=$!
trap 'kill $SERVER' EXIT
# The camera stand-in (stubs/java/javax/microedition/media/Manager.java) takes the market picture.
java -Dfileconn.dir.photos=file:///c:/image/ -Dsupports.video.capture=true \
  -Dcamera.picture=stubs/photos/market.png \
  -cp "target/newsreader.jar:$(cat target/runtime.cp)" org.microemu.app.Main \
  --device org/microemu/device/large/device.xml --rms file --appclassloader system \
  --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad target/newsreader.jad unnamed.AppRunner
