package comm.comquas.elibrary.frag
