placeholder engine model Toyota_CH-R_Turbo
