placeholder engine model Ferrari_430
