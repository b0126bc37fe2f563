package com.belrozo.videobox.ptapp.mm;

// Stand-in for the messenger's store of shared files; no chat here carries files.
public class MMFileContentMgr {
}
