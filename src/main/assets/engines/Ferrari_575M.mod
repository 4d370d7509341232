placeholder engine model Ferrari_575M
