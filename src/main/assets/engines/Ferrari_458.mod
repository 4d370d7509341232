placeholder engine model Ferrari_458
